/*
 * Sends an EC2 AllocateAddress request for a VPC or standard-domain address and turns the response
 * into an Address.
 */
package com.nortetix.aws.ec2;

import com.nortetix.aws.AwsResult;
import com.nortetix.aws.Signer;
import com.nortetix.aws.ec2.exception.AddressLimitExceededException;

import java.io.IOException;

public class AllocateAddress extends EC2Request<AllocateAddress> {

	public AllocateAddress(Signer signer, boolean vpc) {
		super(signer);
		setQueryParam("Action", "AllocateAddress");
		setQueryParam("Domain", vpc ? "vpc" : "standard");
	}

	/**
	 * The limit check runs before validate, so hitting the address quota surfaces as
	 * AddressLimitExceededException rather than through validate.
	 */
	public Address call() throws IOException, AddressLimitExceededException {
		AwsResult awsResult = sendWithRetry();
		AddressLimitExceededException.check(awsResult);
		awsResult.validate();
		return new Address(awsResult.getDocument().getDocumentElement());
	}

}
