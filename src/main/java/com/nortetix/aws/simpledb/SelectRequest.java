package com.nortetix.aws.simpledb;

import com.nortetix.aws.AwsResult;
import com.nortetix.aws.Signer;
import com.nortetix.aws.exception.QueryTimeoutException;
import com.nortetix.data.MultiMap;
import com.nortetix.xml.DomUtils;

import java.io.IOException;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;

import org.jetbrains.annotations.NotNull;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

/**
 * nextToken is kept on the request between pages, so one instance drives one paged query.
 */
public class SelectRequest extends SimpleDbRequest {
    private String nextToken = null;

    public SelectRequest(Signer signer, boolean encrypt, boolean consistentRead, @NotNull String query) {
        super(signer, encrypt);
        setQueryParam("Action", "Select");
        setQueryParam("ConsistentRead", String.valueOf(consistentRead));
        setQueryParam("SelectExpression", query);
    }

    /**
     * Provides seamless access to all query results from SimpleDB. A response for a given SELECT
     * operation may carry a NextToken that is used to get the next batch. This class hides all of
     * that structure from you, allowing you to iterate the total number of objects returned from
     * the query, and making multiple HTTP calls on the fly as needed.
     * @return an object that acts as an iterator for all of the results returned by the query; under
     * the hood, this object manages the HTTP calls to keep providing results when the current cache
     * is exhausted.
     */
    public Iterator<MultiMap<String, String>> call() throws IOException, QueryTimeoutException {
        // The first page is fetched as soon as the iterator is built, so an IOException or
        // QueryTimeoutException from it is thrown by call(). Failures on later pages are wrapped
        // in RuntimeException.
        return new Iterator<MultiMap<String, String>>() {
            private Iterator<MultiMap<String, String>> batchIterator;
            private MultiMap<String, String> nextObject = null;

            { // initialize data members for this iterator object
                batchIterator = getBatch().iterator();
                // Prefetches one object so hasNext() only tests nextObject; null means exhausted.
                next();
            }

            @Override
            public boolean hasNext() {
                return nextObject != null;
            }

            @Override
            public MultiMap<String, String> next() {
                // Returns the prefetched object and prefetches the one after it. Past the end it
                // returns null.
                MultiMap<String, String> result = nextObject;
                if (batchIterator.hasNext()) {
                    nextObject = batchIterator.next();
                } else if (nextToken != null) {
                    try {
                        batchIterator = getBatch().iterator();
                        // A page fetched with a token may be empty, so this recursion keeps
                        // fetching until a result appears or no token remains. Its return value
                        // repeats result and is dropped.
                        next(); // will recursively ensure that there is really another result to pass back
                    } catch (IOException | QueryTimeoutException e) {
                        throw new RuntimeException(e);
                    }
                } else {
                    nextObject = null;
                }
                return result;
            }

            @Override
            public void remove() {
                throw new UnsupportedOperationException();
            }
        };
    }

    private List<MultiMap<String, String>> getBatch() throws IOException, QueryTimeoutException {
        // Sent in the POST body. It is absent on the first page.
        if (nextToken != null)
            setPostParam("NextToken", nextToken);

        AwsResult awsResult = sendWithRetry();
        QueryTimeoutException.check(awsResult);
        validate(awsResult);

        List<MultiMap<String, String>> result = new LinkedList<>();
        // Get the child called SelectResult and pass to the utility method getChildElements
        Element selectResult = (Element) awsResult.getDocument().getElementsByTagName("SelectResult").item(0);

        // Read before the items so the iterator knows whether another page follows; iteration
        // stops once this is null.
        nextToken = DomUtils.getChildText(selectResult, "NextToken");

        for (Element eachItem : DomUtils.getChildElements(selectResult, "Item")) {
            MultiMap<String, String> map = new MultiMap<>();
            String itemName = DomUtils.getChildText(eachItem, "Name");
            map.addValue("ItemName", itemName);

            // getElementsByTagName searches every descendant of the Item, not only its direct
            // children.
            NodeList nodeList = eachItem.getElementsByTagName("Attribute");
            for (int n = 0; n < nodeList.getLength(); n++) {
                Element pair = (Element) nodeList.item(n);
                String name = pair.getElementsByTagName("Name").item(0).getTextContent();
                String value = pair.getElementsByTagName("Value").item(0).getTextContent();
                map.addValue(name, value);
            }

            result.add(map);
        }

        return result;
    }
}
