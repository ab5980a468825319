/*
 * Builds and sends an EC2 TerminateInstances query: the constructor sets the Action parameter,
 * addInstanceId appends numbered instance IDs, and call sends with retry and validates the result.
 */
package com.nortetix.aws.ec2;

import com.nortetix.aws.AwsResult;
import com.nortetix.aws.Signer;

import java.io.IOException;

public class TerminateInstances extends EC2Request<TerminateInstances> {

  private int instanceCount = 0;

  public TerminateInstances(Signer signer) {
    super(signer);
    setQueryParam("Action", "TerminateInstances");
  }

  public TerminateInstances(Signer signer, String instanceIdToTerminate) {
    this(signer);
    addInstanceId(instanceIdToTerminate);
  }

  public TerminateInstances addInstanceId(String instanceId) {
    // Pre-increment numbers the IDs from 1, giving InstanceId.1, InstanceId.2 and so on.
    int index = ++instanceCount;
    setQueryParam("InstanceId." + index, instanceId);
    return this;
  }

  public void call() throws IOException {
    AwsResult awsResult = sendWithRetry();
    awsResult.validate();
  }

}
