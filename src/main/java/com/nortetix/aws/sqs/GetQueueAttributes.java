/*
 * Reads every attribute of one queue in a single call by asking for the name All, and returns the
 * name-value pairs in the order the response lists them.
 */
package com.nortetix.aws.sqs;

import com.nortetix.aws.Signer;
import com.nortetix.xml.DomUtils;

import java.io.IOException;
import java.util.LinkedHashMap;
import java.util.Map;

import org.w3c.dom.Element;

/**
 * Asks for all attributes of a queue.
 */
public class GetQueueAttributes extends SQSRequest {
    public GetQueueAttributes(Signer signer, boolean encrypt, String queueUrl) {
        super(signer, encrypt, queueUrl);
        setQueryParam("Action", "GetQueueAttributes");
        setQueryParam("AttributeName.1", "All");
    }

    public Map<String, String> call() throws IOException {
        Map<String, String> result = new LinkedHashMap<>();
        // Each Attribute element holds a Name and a Value child; if a name is repeated, its last
        // value wins.
        for (Element attribute : DomUtils.getChildElements(sendForResult("GetQueueAttributesResult"), "Attribute")) {
            result.put(DomUtils.getChildText(attribute, "Name"), DomUtils.getChildText(attribute, "Value"));
        }
        return result;
    }
}
