/*
 * Builds and sends an EC2 StopInstances query for one or more instances. Ids are added one by one
 * under numbered keys, and call() sends with retry and validates the result.
 */
package com.nortetix.aws.ec2;

import com.nortetix.aws.Signer;

import java.io.IOException;

import org.jetbrains.annotations.Nullable;

public class StopInstances extends EC2Request<StopInstances> {
    private int instanceCount = 0;

    public StopInstances(Signer signer) {
        super(signer);
        setQueryParam("Action", "StopInstances");
    }

    public StopInstances(Signer signer, @Nullable String instanceToStop) {
        this(signer);
        // A null id leaves the request without ids until addInstanceId is called.
        if (instanceToStop!=null) addInstanceId(instanceToStop);
    }

    public StopInstances addInstanceId(String instanceId) {
        // Indices start at 1, so the first id is sent as InstanceId.1.
        int index = ++instanceCount;
        setQueryParam("InstanceId." + index, instanceId);
        return this;
    }

    public StopInstances setForce(boolean force) {
        setQueryParam("Force", String.valueOf(force));
        return this;
    }

    public void call() throws IOException {
        sendWithRetry().validate();
    }
}
