package com.nortetix.aws.ec2;

import com.nortetix.aws.Signer;

import java.io.IOException;

import org.jetbrains.annotations.NotNull;

/**
 * "Attaches an Internet Gateway to a VPC, enabling connectivity between the Internet and the VPC."
 */
public class AttachInternetGateway extends EC2Request<AttachInternetGateway> {

	/**
	 * @param signer            The AWS signer for authenticated requests
	 * @param internetGatewayId The ID of the internet gateway. Required.
	 * @param vpcId             The ID of the VPC. Required.
	 */
	public AttachInternetGateway(Signer signer, @NotNull String internetGatewayId, @NotNull String vpcId) {
		super(signer);
		setQueryParam("Action", "AttachInternetGateway");
		setQueryParam("InternetGatewayId", internetGatewayId);
		setQueryParam("VpcId", vpcId);
	}

	/**
	 * Checks whether you have the required permissions for the action, without actually making the request, and provides an error response.
	 * If you have the required permissions, the error response is DryRunOperation. Otherwise, it is UnauthorizedOperation.
	 */
	public AttachInternetGateway setDryRun(boolean dryRun) {
		setQueryParam("DryRun", String.valueOf(dryRun));
		return this;
	}

	/**
	 * Returns nothing, so success means validate did not throw. A dry run always gets an error
	 * response, so call can fail even when permission exists.
	 */
	public void call() throws IOException {
		sendWithRetry().validate();
	}
}
