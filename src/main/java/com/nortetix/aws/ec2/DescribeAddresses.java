/*
 * Lists Elastic IP addresses. Builder methods add numbered PublicIp.N and AllocationId.N
 * parameters and filters to the shared query parameters. call() sends the request with retries,
 * validates the result and turns each item under the first addressesSet element into an Address.
 */
package com.nortetix.aws.ec2;

import com.nortetix.aws.AwsResult;
import com.nortetix.aws.Signer;
import com.nortetix.xml.DomUtils;

import java.io.IOException;
import java.util.Collections;
import java.util.LinkedList;
import java.util.List;

import org.jetbrains.annotations.NotNull;
import org.w3c.dom.Element;

public final class DescribeAddresses extends EC2Request<DescribeAddresses> {

	public DescribeAddresses(Signer signer) {
		super(signer);
		this.setQueryParam("Action", "DescribeAddresses");
	}

	/**
	 * Pre-increment from 0 gives 1-based indices: the first call sets PublicIp.1 and the second
	 * sets PublicIp.2. This counter is separate from allocationIdCount.
	 */
	private int ipAddressCount = 0;
	public DescribeAddresses addPublicIpAddress(String ipAddress) {
		int index = ++ipAddressCount;
		this.setQueryParam("PublicIp." + index, ipAddress);
		return this;
	}
	private int allocationIdCount = 0;
	public DescribeAddresses addAllocationId(String allocationId) {
		int index = ++allocationIdCount;
		this.setQueryParam("AllocationId." + index, allocationId);
		return this;
	}


	/**
	 * Wraps the single value in a one-element list and delegates to the list form.
	 */
	public DescribeAddresses addFilter(String key, String value) {

		return super.addFilter(key, Collections.singletonList(value));
	}

	/**
	 * Overridden only to narrow the return type, so chained calls keep the DescribeAddresses type.
	 */
	@Override
	public @NotNull DescribeAddresses addFilter(String key, List<String> values) {

		return super.addFilter(key, values);
	}

	public List<Address> call() throws IOException {
		AwsResult awsResult = this.sendWithRetry();
		awsResult.validate();

		Element addressesSet = (Element) awsResult.getDocument().getElementsByTagName("addressesSet").item(0);
		// A response without an addressesSet element yields an empty, immutable list rather than
		// an error.
		if (addressesSet == null) {
			return Collections.emptyList();
		}

		Iterable<Element> items = DomUtils.getChildElements(addressesSet, "item");
		List<Address> result = new LinkedList<Address>();
		for (Element xml : items) {
			result.add(new Address(xml));
		}

		return result;
	}
}
