/*
 * Deletes received messages in one SQS batch call, naming each message by its receipt handle, and
 * turns the first failed entry into an IOException.
 */
package com.nortetix.aws.sqs;

import com.nortetix.aws.Signer;
import com.nortetix.xml.DomUtils;

import java.io.IOException;
import java.util.List;

import org.w3c.dom.Element;

/**
 * Deletes up to ten received messages from their queue.
 */
public class DeleteMessageBatch extends SQSRequest {
    public DeleteMessageBatch(Signer signer, boolean encrypt, String queueUrl, List<Message> messages) {
        super(signer, encrypt, queueUrl);
        setQueryParam("Action", "DeleteMessageBatch");
        // Entries and their Ids are numbered from 1, so three messages give Ids m1, m2 and m3,
        // which the error entries echo back.
        int n = 0;
        for (Message message : messages) {
            ++n;
            setPostParam("DeleteMessageBatchRequestEntry." + n + ".Id", "m" + n);
            setPostParam("DeleteMessageBatchRequestEntry." + n + ".ReceiptHandle", message.getReceiptHandle());
        }
    }

    /**
     * Throws when a message could not be deleted.
     */
    public void call() throws IOException {
        Element result = sendForResult("DeleteMessageBatchResult");
        // Successful entries are ignored; the loop throws on the first error entry, so later
        // failures in the same batch are not reported.
        for (Element failed : DomUtils.getChildElements(result, "BatchResultErrorEntry")) {
            throw new IOException("Could not delete message " + DomUtils.getChildText(failed, "Id") + ": "
                + DomUtils.getChildText(failed, "Message"));
        }
    }
}
