/*
 * Fetches one item's attributes from a SimpleDB domain with a GetAttributes request. The
 * constructor fixes the domain, the item and the read consistency, and setAttributes can limit
 * which attributes come back. call() sends the request, validates it and turns each returned
 * Attribute element into a name/value entry of a MultiMap.
 */
package com.nortetix.aws.simpledb;

import com.nortetix.aws.AwsResult;
import com.nortetix.aws.Signer;
import com.nortetix.aws.exception.NoSuchDomainException;
import com.nortetix.data.MultiMap;
import com.nortetix.xml.DomUtils;

import java.io.IOException;
import java.util.Map;
import java.util.Optional;

import org.w3c.dom.Element;

/**
 * Returns the attributes as a MultiMap so that a given attribute's name maps
 * to potentially more than one attribute value. An "ItemName" entry also is present,
 * indicating which item the attributes came out of.
 */
public class GetAttributesRequest extends SimpleDbRequest {

    public GetAttributesRequest(Signer signer, boolean encrypt, String domain, String itemName, boolean consistentRead) {
        super(signer, encrypt);
        setQueryParam("Action", "GetAttributes");
        setQueryParam("DomainName", domain);
        setQueryParam("ConsistentRead", String.valueOf(consistentRead));
        setQueryParam("ItemName", itemName);
    }

    /**
     * Names are numbered from 0; for example ("a", "b") sets AttributeName.0=a and
     * AttributeName.1=b. A second call restarts at index 0.
     */
    public GetAttributesRequest setAttributes(String ... attributeNames) {
        int index = 0;
        for (String name : attributeNames) {
            setQueryParam("AttributeName." + index++, name);
        }

        return this;
    }

    public Optional<MultiMap<String, String>> call() throws IOException, NoSuchDomainException {
        AwsResult awsResult = sendWithRetry();
        validate(awsResult);

        MultiMap<String, String> result = new MultiMap<>();
        Map<String, String> queryParams = getQueryParams();

        // ItemName is taken from the request's own parameters, not from the response.
        result.addValue("ItemName", queryParams.get("ItemName"));

        String name = null;
        String value = null;

        Element resultElement = (Element) awsResult.getDocument().getElementsByTagName("GetAttributesResult").item(0);
        Iterable<Element> attributes = DomUtils.getChildElements(resultElement, "Attribute");
        // An item with no attributes yields Optional.empty(), even though ItemName was already
        // added to the map. Example: attributes color=red and color=blue give color mapped to both
        // values, plus ItemName.
        if (attributes.iterator().hasNext()) {
            for (Element attributeResult : attributes) {
                name = attributeResult.getElementsByTagName("Name").item(0).getTextContent();
                value = attributeResult.getElementsByTagName("Value").item(0).getTextContent();
                result.addValue(name, value);
            }
            return Optional.of(result);
        }

        return Optional.empty();
    }
}
