package com.nortetix.aws.ec2;

import com.nortetix.aws.Signer;

import java.io.IOException;

/**
 * Disassociates an Elastic IP address from the instance or network interface it's associated with.
 */
public class DisassociateAddress extends EC2Request<DisassociateAddress> {

	/**
	 * Construct.
	 * @param vpc 	only for VPC addresses
	 * @param addressIdentifier <code>PublicIp</code> if <code>vpc == false</code>, else <code>AssociationId</code>.
	 */
	public DisassociateAddress(Signer signer, boolean vpc, String addressIdentifier) {
		super(signer);
		this.setQueryParam("Action", "DisassociateAddress");
		// Exactly one identifier parameter is sent, chosen by vpc, and the other name is never
		// set.
		setQueryParam(vpc ? "AssociationId" : "PublicIp", addressIdentifier);
	}

	/**
	 * Returns nothing, so failure shows only as an exception from the send or from validate.
	 */
	public void call() throws IOException {
		this.sendWithRetry().validate();
	}
}
