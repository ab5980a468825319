/*
 * Sets several queue attributes in one call, each added by a chained setAttribute with a name and
 * a value.
 */
package com.nortetix.aws.sqs;

import com.nortetix.aws.Signer;

import java.io.IOException;

public class SetQueueAttributes extends SQSRequest {
    private int attributeCount = 0;

    public SetQueueAttributes(Signer signer, boolean encrypt, String queueUrl) {
        super(signer, encrypt, queueUrl);
        setQueryParam("Action", "SetQueueAttributes");
    }

    public SetQueueAttributes setAttribute(String name, String value) {
        // Numbering starts at 1; the name goes in the query string and the value in the POST body.
        ++attributeCount;
        setQueryParam("Attribute." + attributeCount + ".Name", name);
        setPostParam("Attribute." + attributeCount + ".Value", value);
        return this;
    }

    public void call() throws IOException {
        sendForResult("SetQueueAttributesResponse");
    }
}
