/*
 * Sends an EC2 AssociateAddress request that links the given public IP to an instance, with no
 * result beyond success.
 */
package com.nortetix.aws.ec2;

import com.nortetix.aws.Signer;

import java.io.IOException;

public class AssociateAddress extends EC2Request<AssociateAddress> {

	public AssociateAddress(Signer signer, String instanceId, String publicIp, boolean associate) {
		super(signer);
		setQueryParam("Action", "AssociateAddress");
		setQueryParam("InstanceId", instanceId);
		setQueryParam("PublicIp", publicIp);
	}

	public void call() throws IOException {
		// The response body is not read, only validated.
		sendWithRetry().validate();
	}

}
