/*
 * Lists route tables. call() sends the request with retries, validates it and builds a RouteTable
 * from each item child of the first routeTableSet element. setDryRun only adds a DryRun parameter.
 */
package com.nortetix.aws.ec2;

import com.nortetix.aws.AwsResult;
import com.nortetix.aws.Signer;
import com.nortetix.xml.DomUtils;

import java.io.IOException;
import java.util.LinkedList;
import java.util.List;

import org.w3c.dom.Element;

public class DescribeRouteTables extends EC2Request<DescribeRouteTables> {

	public DescribeRouteTables(Signer signer) {
		super(signer);
		this.setQueryParam("Action", "DescribeRouteTables");
	}


	public DescribeRouteTables setDryRun(boolean dryRun) {
		// Sent as the text "true" or "false".
		this.setQueryParam("DryRun", String.valueOf(dryRun));
		return this;
	}
	public List<RouteTable> call() throws IOException {
		AwsResult awsResult = this.sendWithRetry();
		awsResult.validate();

		List<RouteTable> result = new LinkedList<RouteTable>();
		// The first routeTableSet found anywhere in the response document is used.
		Element routeTableSet = (Element) awsResult.getDocument().getElementsByTagName("routeTableSet").item(0);
		for (Element item : DomUtils.getChildElements(routeTableSet, "item")) {
			result.add(new RouteTable(item));
		}
		return result;
	}
}
