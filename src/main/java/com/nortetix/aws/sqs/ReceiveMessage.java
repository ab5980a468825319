/*
 * Long-polls one SQS queue for a batch of messages and parses each Message element into a Message
 * object.
 */
package com.nortetix.aws.sqs;

import com.nortetix.aws.Signer;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import org.w3c.dom.Element;

import com.nortetix.xml.DomUtils;

/**
 * Receives up to ten messages with all their message attributes, waiting up to waitSeconds for
 * one to arrive.
 */
public class ReceiveMessage extends SQSRequest {
    public ReceiveMessage(Signer signer, boolean encrypt, String queueUrl, int waitSeconds) {
        super(signer, encrypt, queueUrl);
        setQueryParam("Action", "ReceiveMessage");
        setQueryParam("MaxNumberOfMessages", "10");
        // With 0 the receive returns at once; a larger value holds the request open until a
        // message arrives or the wait ends.
        setQueryParam("WaitTimeSeconds", String.valueOf(waitSeconds));
        // Asks for every message attribute, so Message finds them in the response.
        setQueryParam("MessageAttributeName.1", "All");
    }

    public List<Message> call() throws IOException {
        List<Message> result = new ArrayList<>();
        // When no message arrives, the result is an empty list, not null.
        for (Element message : DomUtils.getChildElements(sendForResult("ReceiveMessageResult"), "Message")) {
            result.add(new Message(message));
        }
        return result;
    }
}
