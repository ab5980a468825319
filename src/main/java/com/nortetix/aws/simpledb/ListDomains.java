/*
 * Lists SimpleDB domain names with one ListDomains request, collecting each DomainName child of
 * ListDomainsResult into a list and returning an iterator over it.
 */
package com.nortetix.aws.simpledb;

import com.nortetix.aws.AwsResult;
import com.nortetix.aws.Signer;
import com.nortetix.xml.DomUtils;

import java.io.IOException;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;

import org.jetbrains.annotations.NotNull;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

public class ListDomains extends SimpleDbRequest {

    public ListDomains(@NotNull Signer signer, boolean encrypt) {
        super(signer, encrypt);
        setQueryParam("Action", "ListDomains");
    }

    public Iterator<String> call() throws IOException {
        AwsResult awsResult = sendWithRetry();
        validate(awsResult);

        List<String> result = new LinkedList<>();
        // Takes the first ListDomainsResult element; domain names are read only from its direct
        // DomainName children.
        Element xmlElement = (Element) awsResult.getDocument().getElementsByTagName("ListDomainsResult").item(0);
        Iterable<Element> domainsElements = DomUtils.getChildElements(xmlElement, "DomainName");
        for (Element domainsElement : domainsElements) {
            result.add(domainsElement.getTextContent());
        }

        // Only one page is read: if the response carries exactly one NextToken element, an
        // IllegalStateException is thrown instead of returning the partial list.
        String nextToken = null;
        NodeList tokens = awsResult.getDocument().getElementsByTagName("NextToken");
        if (tokens.getLength() == 1) {
            nextToken = tokens.item(0).getTextContent();
        }

        if (nextToken != null) {
            throw new IllegalStateException("There are more domains than can be returned; need to fix ListDomains to stream the results");
        }

        return result.iterator();
    }
}
