package com.nortetix.aws.ec2;

import com.nortetix.aws.Signer;

import java.io.IOException;
import java.util.List;

import org.jetbrains.annotations.Nullable;

public class AuthorizeSecurityGroupIngress extends EC2Request<AuthorizeSecurityGroupIngress> {

	/**
	 * Number of ranges added so far. Request indexes are 1-based, so the first range is
	 * IpPermissions.1.
	 */
	int portRangeCount = 0;

	public AuthorizeSecurityGroupIngress(Signer signer, @Nullable String groupName, @Nullable String groupId) {
		super(signer);
		setQueryParam("Action", "AuthorizeSecurityGroupIngress");
		if (groupName != null) setQueryParam("GroupName", groupName);
		if (groupId != null) setQueryParam("GroupId", groupId);
		// Runs after the parameters are set, but throwing here discards the object, so nothing
		// partial escapes.
		if (groupId == null && groupName == null) throw new IllegalArgumentException("You must specify the groupName, groupId, or both.");
	}

	public AuthorizeSecurityGroupIngress addPortRange(IpProtocol whichProtocol, int start, int end, @Nullable List<String> cidrList) {
		int index = ++portRangeCount;
		setQueryParam("IpPermissions." + index + ".FromPort", String.valueOf(start));
		setQueryParam("IpPermissions." + index + ".ToPort", String.valueOf(end));
		// IpProtocol.all is sent as -1. Other constants go by enum name, so those names must match
		// the protocol spelling the API expects.
		setQueryParam("IpPermissions." + index + ".IpProtocol", whichProtocol == IpProtocol.all ? "-1" : whichProtocol.name());
		if (cidrList == null || cidrList.isEmpty()) {
			// A null or empty list opens the range to every IPv4 address.
			setQueryParam("IpPermissions." + index + ".IpRanges.1.CidrIp", "0.0.0.0/0");
		} else {
			// CIDR indexes restart at 1 within each range. For example, the first CIDR of the
			// second range is IpPermissions.2.IpRanges.1.CidrIp.
			int cidrIndex = 0;
			for (String cidr : cidrList) {
				cidrIndex++;
				setQueryParam("IpPermissions." + index + ".IpRanges." + cidrIndex + ".CidrIp", cidr);
			}
		}
		return this;
	}

	/**
	 * Authorizes the specified inbound or outbound rules for a security group. The following rules apply:
	 * <ul>
	 *     <li>Rule changes are propagated to instances within the security group as quickly as possible. However, a small delay might occur.</li>
	 *     <li>For a default VPC, if the values you specify for the CIDR address range match the private IP address of - the client machine,
	 *     the existing rule permits all traffic from that machine, and you try to specify an all traffic rule, the rule check fails.
	 *     This circumstance occurs because the private IP address for an instance launched into a default VPC is mapped to the public DNS
	 *     hostname associated with the public IP address of the instance, and this public DNS hostname is the value that is used when
	 *     specifying the CIDR address range. For example, for an egress rule from an instance launched into the default VPC and running -
	 *     Windows, if you specify <code>-P all -p -1 -d - 0.0.0.0/0</code>, the rule is blocked by the egress rule - <code>-P allow p -1 -d 172.31.0.235/32</code></li>
	 * </ul>
	 */
	public void call() throws IOException {
		sendWithRetry().validate();
	}

}
