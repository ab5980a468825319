package com.nortetix.aws.ec2;

import com.nortetix.aws.AwsResult;
import com.nortetix.aws.Signer;

import java.io.IOException;

import org.jetbrains.annotations.NotNull;
import org.w3c.dom.Element;

public class CreateVpc extends EC2Request<CreateVpc> {

	public CreateVpc(Signer signer, @NotNull String cidrBlock) {
		super(signer);
		setQueryParam("Action", "CreateVpc");
		setQueryParam("CidrBlock", cidrBlock);
	}

	/**
	 * Checks whether you have the required permissions for the action, without actually making the request, and provides an error response.
	 * If you have the required permissions, the error response is DryRunOperation. Otherwise, it is UnauthorizedOperation.
	 */
	public CreateVpc setDryRun(boolean dryRun) {
		setQueryParam("DryRun", String.valueOf(dryRun));
		return this;
	}

	/**
	 * The tenancy options for instances launched into the VPC. For default, instances are launched with shared tenancy by default. You can
	 * launch instances with any tenancy into a shared tenancy VPC. For dedicated, instances are launched as dedicated tenancy instances by
	 * default. You can only launch instances with a tenancy of dedicated or host into a dedicated tenancy VPC.
	 */
	public CreateVpc setDedicatedTenancy(boolean dedicatedTenancy) {
		// false sends default rather than leaving the parameter out.
		setQueryParam("InstanceTenancy", dedicatedTenancy ? "dedicated" : "default");
		return this;
	}

	public Vpc call() throws IOException {
		AwsResult awsResult = sendWithRetry();
		awsResult.validate();

		// Uses the first vpc element of the response. If there is none, item(0) gives null to Vpc.
		Element vpc = (Element) awsResult.getDocument().getElementsByTagName("vpc").item(0);
		return new Vpc(vpc);
	}

}
