/*
 * Creates an SQS queue by name, sending to the service address because there is no queue URL yet,
 * optionally with a retention period, and returns the new queue's URL.
 */
package com.nortetix.aws.sqs;

import com.nortetix.aws.Signer;
import com.nortetix.aws.exception.QueueAlreadyExistsException;
import com.nortetix.xml.DomUtils;

import java.io.IOException;

public class CreateQueue extends SQSRequest {
    /**
     * Attributes are numbered from 1: the first setter call writes Attribute.1.Name and
     * Attribute.1.Value, and a second call writes Attribute.2, even for the same attribute.
     */
    private int attributeCount = 0;

    public CreateQueue(Signer signer, boolean encrypt, String queueName) {
        super(signer, encrypt, null);
        setQueryParam("Action", "CreateQueue");
        setQueryParam("QueueName", queueName);
    }

    public CreateQueue setMessageRetentionPeriodSeconds(int seconds) {
        ++attributeCount;
        setQueryParam("Attribute." + attributeCount + ".Name", "MessageRetentionPeriod");
        setQueryParam("Attribute." + attributeCount + ".Value", String.valueOf(seconds));
        return this;
    }

    /**
     * @return the URL of the new queue
     */
    public String call() throws IOException, QueueAlreadyExistsException {
        return DomUtils.getChildText(sendForResult("CreateQueueResult"), "QueueUrl");
    }
}
