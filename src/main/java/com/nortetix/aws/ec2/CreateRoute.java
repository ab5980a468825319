package com.nortetix.aws.ec2;

import com.nortetix.aws.Signer;

import java.io.IOException;

import org.jetbrains.annotations.NotNull;

/**
 * The constructor sets the destination and the route table. Exactly one target, such as a gateway,
 * NAT instance, network interface or peering connection, should be added through a setter before
 * call.
 */
public class CreateRoute extends EC2Request<CreateRoute> {

	/**
	 * Creates a route in a route table within a VPC.
	 * <p>
	 * You must specify one of the following targets: internet gateway or virtual private gateway, NAT instance, NAT gateway, VPC peering
	 * connection, network interface, egress-only internet gateway, or transit gateway.
	 * <p>
	 * When determining how to route traffic, we use the route with the most specific match. For example, traffic is destined for the
	 * IPv4 address 192.0.2.3, and the route table includes the following two IPv4 routes:
	 * <ul>
	 *     <li>192.0.2.0/24 (goes to some target A)</li>
	 *     <li>192.0.2.0/28 (goes to some target B)</li>
	 * </ul>
	 * Both routes apply to the traffic destined for 192.0.2.3. However, the second route in the list covers a smaller number of IP addresses and
	 * is therefore more specific, so we use that route to determine where to target the traffic.
	 *
	 * @param destinationCidrBlock The IPv4 CIDR address block used for the destination match. Routing decisions are based on the most specific
	 *                             match. Required.
	 * @param routeTableId         The ID of the route table for the route. Required.
	 */
	public CreateRoute(Signer signer, @NotNull String destinationCidrBlock, @NotNull String routeTableId) {
		super(signer);
		setQueryParam("Action", "CreateRoute");
		setQueryParam("DestinationCidrBlock", destinationCidrBlock);
		setQueryParam("RouteTableId", routeTableId);
	}

	/**
	 * Checks whether you have the required permissions for the action, without actually making the request, and provides an error response.
	 * If you have the required permissions, the error response is DryRunOperation. Otherwise, it is UnauthorizedOperation.
	 */
	public CreateRoute setDryRun(boolean dryRun) {
		setQueryParam("DryRun", String.valueOf(dryRun));
		return this;
	}

	/**
	 * The ID of the gateway, such as an internet gateway or virtual private gateway, attached to your VPC.
	 */
	public CreateRoute setGatewayId(String gatewayId) {
		setQueryParam("GatewayId", gatewayId);
		return this;
	}

	/**
	 * The ID of a NAT instance in your VPC.
	 */
	public CreateRoute setInstanceId(String instanceId) {
		setQueryParam("InstanceId", instanceId);
		return this;
	}

	/**
	 * The ID of a network interface.
	 */
	public CreateRoute setNetworkInterfaceId(String networkInterfaceId) {
		setQueryParam("NetworkInterfaceId", networkInterfaceId);
		return this;
	}

	/**
	 * The ID of a VPC peering connection.
	 */
	public CreateRoute setVpcPeeringConnectionId(String vpcPeeringConnectionId) {
		setQueryParam("VpcPeeringConnectionId", vpcPeeringConnectionId);
		return this;
	}

	/**
	 * A dry run always gets an error response, so call can fail even when permission exists.
	 */
	public void call() throws IOException {
		sendWithRetry().validate();
	}
}
