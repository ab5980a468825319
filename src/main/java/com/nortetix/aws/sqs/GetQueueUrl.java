/*
 * Resolves a queue name to its URL, sending to the region's service address because there is no
 * queue URL yet; call returns the QueueUrl text.
 */
package com.nortetix.aws.sqs;

import com.nortetix.aws.Signer;
import com.nortetix.aws.exception.QueueDoesNotExistException;
import com.nortetix.xml.DomUtils;

import java.io.IOException;

public class GetQueueUrl extends SQSRequest {
    public GetQueueUrl(Signer signer, boolean encrypt, String queueName) {
        super(signer, encrypt, null);
        setQueryParam("Action", "GetQueueUrl");
        setQueryParam("QueueName", queueName);
    }

    public String call() throws IOException, QueueDoesNotExistException {
        return DomUtils.getChildText(sendForResult("GetQueueUrlResult"), "QueueUrl");
    }
}
