/*
 * Lists security groups. Builder methods add numbered GroupId.N and GroupName.N parameters and
 * filters to the query parameters. call() sends the request with retries, validates it and makes a
 * SecurityGroup from each element child of the first securityGroupInfo element.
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

public final class DescribeSecurityGroups extends EC2Request<DescribeSecurityGroups> {

	public DescribeSecurityGroups(Signer signer) {
		super(signer);
		this.setQueryParam("Action", "DescribeSecurityGroups");
	}

	/**
	 * Ids and names are numbered independently from 1, so addGroupId followed by addGroupName
	 * gives GroupId.1 and GroupName.1.
	 */
	private int groupIdCount = 0;
	public DescribeSecurityGroups addGroupId(String groupId) {
		int index = ++groupIdCount;
		this.setQueryParam("GroupId." + index, groupId);
		return this;
	}

	private int groupNameCount = 0;
	public DescribeSecurityGroups addGroupName(String groupName) {
		int index = ++groupNameCount;
		this.setQueryParam("GroupName." + index, groupName);
		return this;
	}

	/**
	 * Wraps the single value in a one-element list.
	 */
	public DescribeSecurityGroups addFilter(String key, String value) {
		return super.addFilter(key, Collections.singletonList(value));
	}

	/**
	 * Overridden only to narrow the return type for chaining.
	 */
	@Override
	public @NotNull DescribeSecurityGroups addFilter(String key, List<String> values) {
		return super.addFilter(key, values);
	}

	public List<SecurityGroup> call() throws IOException {
		AwsResult awsResult = this.sendWithRetry();
		awsResult.validate();

		Node securityGroupInfo = awsResult.getDocument().getElementsByTagName("securityGroupInfo").item(0);
		// A missing securityGroupInfo element yields an empty, immutable list.
		if (securityGroupInfo == null) {
			return Collections.emptyList();
		}
		NodeList nodeList = securityGroupInfo.getChildNodes();
		// Capacity counts all child nodes, including whitespace text, so it can exceed the number
		// of groups.
		List<SecurityGroup> result = new ArrayList<SecurityGroup>(nodeList.getLength());
		for (int n = 0; n < nodeList.getLength(); n++) {
			Node node = nodeList.item(n);
			// Only element children become SecurityGroups; text and comment nodes between items
			// are skipped.
			if (node instanceof Element) {
				result.add(new SecurityGroup((Element) node));
			}
		}

		return result;
	}
}
