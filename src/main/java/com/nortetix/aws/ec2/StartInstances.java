/*
 * Builds an EC2 StartInstances query: the constructor sets the action, each added instance ID
 * takes the next numbered parameter, and call() sends with retry, validates the response and
 * discards it.
 */
package com.nortetix.aws.ec2;

import com.nortetix.aws.Signer;

import java.io.IOException;

public class StartInstances extends EC2Request<StartInstances> {
    /**
     * Indexes start at 1: the first call sends InstanceId.1 and the next sends InstanceId.2.
     */
    private int instanceCount = 0;

    public StartInstances(Signer signer) {
        super(signer);
        setQueryParam("Action", "StartInstances");
    }

    public StartInstances(Signer signer, String instanceId) {
        // Chaining first sets Action, so the given ID becomes InstanceId.1.
        this(signer);
        addInstanceId(instanceId);
    }

    public StartInstances addInstanceId(String instanceId) {
        int index = ++instanceCount;
        setQueryParam("InstanceId." + index, instanceId);
        return this;
    }

    public void call() throws IOException {
        sendWithRetry().validate();
    }
}
