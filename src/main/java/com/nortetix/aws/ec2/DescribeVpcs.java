/*
 * Lists VPCs. setVpcId and the filter methods add parameters to the query. call() sends the
 * request with retries, validates it and makes a Vpc from each element child of the first vpcSet
 * element.
 */
package com.nortetix.aws.ec2;

import com.nortetix.aws.AwsResult;
import com.nortetix.aws.Signer;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.jetbrains.annotations.NotNull;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

public final class DescribeVpcs extends EC2Request<DescribeVpcs> {

	public DescribeVpcs(Signer signer) {
		super(signer);
		this.setQueryParam("Action", "DescribeVpcs");
	}

	private int vpcIdCount = 0;
	/**
	 * Each call adds another numbered id rather than replacing one: VpcId.1, then VpcId.2. The
	 * method returns nothing, so it cannot be chained.
	 */
	public void setVpcId(String vpcId) {
		int index = ++vpcIdCount;
		this.setQueryParam("VpcId." + index, vpcId);
	}


	/**
	 * Wraps the single value in a one-element list.
	 */
	public @NotNull DescribeVpcs addFilter(String key, String value) {
		return super.addFilter(key, Collections.singletonList(value));
	}

	/**
	 * Overridden only to narrow the return type for chaining.
	 */
	@Override
	public @NotNull DescribeVpcs addFilter(String key, List<String> values) {
		return super.addFilter(key, values);
	}

	public List<Vpc> call() throws IOException {
		AwsResult awsResult = this.sendWithRetry();
		awsResult.validate();

		Node vpcSet = awsResult.getDocument().getElementsByTagName("vpcSet").item(0);
		// A response with no vpcSet element yields an empty, immutable list.
		if (vpcSet == null) {
			return Collections.emptyList();
		}
		NodeList nodeList = vpcSet.getChildNodes();
		List<Vpc> result = new ArrayList<Vpc>(nodeList.getLength());
		for (int n = 0; n < nodeList.getLength(); n++) {
			Node node = nodeList.item(n);
			// Whitespace text nodes between items are skipped; only elements become Vpc objects.
			if (node instanceof Element) {
				result.add(new Vpc((Element)node));
			}
		}

		return result;
	}
}
