/*
 * Lists internet gateways. The constructor and setDryRun put Action and DryRun into the query
 * parameters. call() sends the request with retries, validates it and builds an InternetGateway
 * from each item child of the first internetGatewaySet element.
 */
package com.nortetix.aws.ec2;

import com.nortetix.aws.AwsResult;
import com.nortetix.aws.Signer;
import com.nortetix.xml.DomUtils;

import java.io.IOException;
import java.util.LinkedList;
import java.util.List;

import org.w3c.dom.Element;

public class DescribeInternetGateways extends EC2Request<DescribeInternetGateways> {

	public DescribeInternetGateways(Signer signer) {
		super(signer);
		this.setQueryParam("Action", "DescribeInternetGateways");
	}


	public DescribeInternetGateways setDryRun(boolean dryRun) {
		// Sent as the text "true" or "false".
		this.setQueryParam("DryRun", String.valueOf(dryRun));
		return this;
	}
	public List<InternetGateway> call() throws IOException {
		AwsResult awsResult = this.sendWithRetry();
		awsResult.validate();

		List<InternetGateway> result = new LinkedList<InternetGateway>();
		// getElementsByTagName searches the whole document, so the first internetGatewaySet at any
		// depth is used.
		Element internetGatewaySet = (Element) awsResult.getDocument().getElementsByTagName("internetGatewaySet").item(0);
		for (Element item : DomUtils.getChildElements(internetGatewaySet, "item")) {
			result.add(new InternetGateway(item));
		}
		return result;
	}
}
