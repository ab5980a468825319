/*
 * Creates a subnet with the given CIDR block in a VPC, optionally in a chosen availability zone,
 * and wraps the response in a Subnet.
 */
package com.nortetix.aws.ec2;

import com.nortetix.aws.AwsResult;
import com.nortetix.aws.Signer;

import java.io.IOException;

import org.w3c.dom.Element;

public class CreateSubnet extends EC2Request<CreateSubnet> {

	public CreateSubnet(Signer signer, String vpcId, String cidrBlock) {
		super(signer);
		setQueryParam("Action", "CreateSubnet");
		setQueryParam("VpcId", vpcId);
		setQueryParam("CidrBlock", cidrBlock);
	}

	/**
	 * The Availability Zone or Local Zone for the subnet.
	 * Default: AWS selects one for you.
	 */
	public CreateSubnet setAvailabilityZone(String availabilityZone) {
		setQueryParam("AvailabilityZone", availabilityZone);
		return this;
	}

	public Subnet call() throws IOException {
		AwsResult awsResult = sendWithRetry();
		awsResult.validate();

		// Takes the first element named subnet anywhere in the response. validate runs first, so
		// this parse only happens on a response validate accepts.
		Element subnet = (Element) awsResult.getDocument().getElementsByTagName("subnet").item(0);
		return new Subnet(subnet);
	}

}
