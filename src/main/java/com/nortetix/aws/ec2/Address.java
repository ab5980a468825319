/*
 * Holds the fields of one elastic IP address record read from an EC2 XML response; AllocateAddress
 * builds it from the response's root element. Every value is read once in the constructor and is
 * immutable afterwards. The class exposes the values through getters and a toString for logging.
 */
package com.nortetix.aws.ec2;

import com.nortetix.xml.DomUtils;

import org.w3c.dom.Element;

/**
 *  <pre>
 * <item>
 *     <publicIp>...</publicIp>
 *     <domain>vpc</domain>
 *     <allocationId>...</allocationId>
 *     <instanceId>...</instanceId>
 *     <associationId>...</associationId>
 *     <networkInterfaceId>...</networkInterfaceId>
 *     <networkInterfaceOwnerId>...</networkInterfaceOwnerId>
 *     <privateIpAddress>...</privateIpAddress>
 * </item>
 *  </pre>
 */
public class Address {

	private final String publicIp;
	private final String domain;
	private final String allocationId;
	private final String instanceId;
	private final String associationId;
	private final String networkInterfaceId;
	private final String networkInterfaceOwnerId;
	private final String privateIpAddress;

	/**
	 * Package-private, so only request classes in this package build instances. Each field is the
	 * text of the child element of the same name, as looked up by DomUtils.getChildText.
	 */
	Address(Element xml) {
		publicIp = DomUtils.getChildText(xml, "publicIp");
		domain = DomUtils.getChildText(xml, "domain");
		allocationId = DomUtils.getChildText(xml, "allocationId");
		instanceId = DomUtils.getChildText(xml, "instanceId");
		associationId = DomUtils.getChildText(xml, "associationId");
		networkInterfaceId = DomUtils.getChildText(xml, "networkInterfaceId");
		networkInterfaceOwnerId = DomUtils.getChildText(xml, "networkInterfaceOwnerId");
		privateIpAddress = DomUtils.getChildText(xml, "privateIpAddress");
	}

	public String getPublicIp() {
		return publicIp;
	}

	public String getDomain() {
		return domain;
	}

	public String getAllocationId() {
		return allocationId;
	}

	public String getInstanceId() {
		return instanceId;
	}

	public String getAssociationId() {
		return associationId;
	}

	public String getNetworkInterfaceId() {
		return networkInterfaceId;
	}

	public String getNetworkInterfaceOwnerId() {
		return networkInterfaceOwnerId;
	}

	public String getPrivateIpAddress() {
		return privateIpAddress;
	}

	/**
	 * Quotes every field, so a value that came back null prints as null inside quotes.
	 */
	@Override
	public String toString() {
		return "Address{" +
			"publicIp='" + publicIp + '\'' +
			", domain='" + domain + '\'' +
			", allocationId='" + allocationId + '\'' +
			", instanceId='" + instanceId + '\'' +
			", associationId='" + associationId + '\'' +
			", networkInterfaceId='" + networkInterfaceId + '\'' +
			", networkInterfaceOwnerId='" + networkInterfaceOwnerId + '\'' +
			", privateIpAddress='" + privateIpAddress + '\'' +
			'}';
	}
}
