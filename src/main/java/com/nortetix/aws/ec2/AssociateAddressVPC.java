package com.nortetix.aws.ec2;

import com.nortetix.aws.Signer;

import java.io.IOException;

/**
 * Sends the same AssociateAddress action as AssociateAddress, but keyed by allocation ID. The
 * instance or network interface is chosen through the setters below.
 */
public class AssociateAddressVPC extends EC2Request<AssociateAddressVPC> {

	public AssociateAddressVPC(Signer signer, String allocationId) {
		super(signer);
		setQueryParam("Action", "AssociateAddress");
		setQueryParam("AllocationId", allocationId);
	}

	/**
	 * The ID of the instance. This is required for EC2-Classic. For EC2-VPC, you can specify either the instance ID or the network interface ID,
	 * but not both. The operation fails if you specify an instance ID unless exactly one network interface is attached.
	 */
	public AssociateAddressVPC setInstanceId(String instanceId) {
		// Set either this or setNetworkInterfaceId, not both, as the note above requires.
		setQueryParam("InstanceId", instanceId);
		return this;
	}

	/**
	 * [EC2-VPC] The ID of the network interface. If the instance has more than one network interface, you must specify a network interface ID.
	 */
	public AssociateAddressVPC setNetworkInterfaceId(String networkInterfaceId) {
		setQueryParam("NetworkInterfaceId", networkInterfaceId);
		return this;
	}

	/**
	 * [EC2-VPC] For a VPC in an EC2-Classic account, specify true to allow an Elastic IP address that is already associated with an instance
	 * or network interface to be reassociated with the specified instance or network interface. Otherwise, the operation fails. In a VPC in
	 * an EC2-VPC-only account, reassociation is automatic, therefore you can specify false to ensure the operation fails if the Elastic IP
	 * address is already associated with another resource.
	 */
	public AssociateAddressVPC setAllowReassociation(boolean allowReassociation) {
		// This value defaults to false if not specified.
		setQueryParam("AllowReassociation", String.valueOf(allowReassociation));
		return this;
	}

	/**
	 * [EC2-VPC] The primary or secondary private IP address to associate with the Elastic IP address. If no private IP address is specified,
	 * the Elastic IP address is associated with the primary private IP address.
	 */
	public AssociateAddressVPC setPrivateIpAddress(String privateIpAddress) {
		setQueryParam("PrivateIpAddress", privateIpAddress);
		return this;
	}

	/**
	 * At least one target setter should have run first. Without it the request names only the
	 * allocation.
	 */
	public void call() throws IOException {
		sendWithRetry().validate();
	}

}
