/*
 * Holds one EC2 instance read from an XML element. The package-private constructor extracts every
 * field at once: it converts the state code and launch index to integers and parses the launch
 * time with UTCTimestampFormat. It also builds the placement, a tag map and a list of network
 * interfaces. The getters only return what the constructor stored.
 */
package com.nortetix.aws.ec2;

import com.nortetix.format.UTCTimestampFormat;
import com.nortetix.xml.DomUtils;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

public class Instance {

	private final String instanceId;
	private final String imageId;
	/**
	 * Taken from the code child of instanceState, while that element's name child goes into
	 * instanceStateName.
	 */
	private final Integer instanceStateCode;
	private final String instanceStateName;
	private final String dnsName;
	private final String reason;
	private final String keyName;
	private final Integer amiLaunchIndex;
	private final String productCodes;
	private final String instanceType;
	private final Date launchTime;
	private final Placement placement;
	private final String subnetId;
	private final String vpcId;
	private final String privateIpAddress;
	/**
	 * False unless the element text is "true" in any letter case, because Boolean.parseBoolean
	 * decides; ebsOptimized follows the same rule.
	 */
	private final boolean sourceDestCheck;
	private final String architecture;
	private final String platform;
	private final String rootDeviceType;
	private final String rootDeviceName;
	/**
	 * Maps tag key to value in document order, or holds an immutable empty map when the element
	 * has no tagSet.
	 */
	private final Map<String, String> tags;
	private final String virtualizationType;
	private final boolean ebsOptimized;
	private final String ipAddress;
	/**
	 * One entry per element child of networkInterfaceSet.
	 */
	private final List<NetworkInterface> networkInterfaces;

	/**
	 * getElementsByTagName searches all descendants, not just direct children, and the code always
	 * takes the first match. This applies to instanceState, placement, tagSet and
	 * networkInterfaceSet.
	 */
	Instance(Element xml) {
		this.instanceId = DomUtils.getChildText(xml, "instanceId");
		this.imageId = DomUtils.getChildText(xml, "imageId");
		Element instanceState = (Element) xml.getElementsByTagName("instanceState").item(0);
		// Integer.valueOf throws NumberFormatException when the text is missing or not a number,
		// which aborts the whole parse.
		this.instanceStateCode = Integer.valueOf(DomUtils.getChildText(instanceState, "code"));
		this.instanceStateName = DomUtils.getChildText(instanceState, "name");
		this.dnsName = DomUtils.getChildText(xml, "dnsName");
		this.reason = DomUtils.getChildText(xml, "reason");
		this.keyName = DomUtils.getChildText(xml, "keyName");
		// The same NumberFormatException rule applies to amiLaunchIndex.
		this.amiLaunchIndex = Integer.valueOf(DomUtils.getChildText(xml, "amiLaunchIndex"));
		this.productCodes = DomUtils.getChildText(xml, "productCodes");
		this.instanceType = DomUtils.getChildText(xml, "instanceType");
		this.launchTime = new UTCTimestampFormat().parse(DomUtils.getChildText(xml, "launchTime"));
		// Placement is built from the first placement element found anywhere below this element.
		this.placement = new Placement((Element) xml.getElementsByTagName("placement").item(0));
		this.subnetId = DomUtils.getChildText(xml, "subnetId");
		this.vpcId = DomUtils.getChildText(xml, "vpcId");
		this.privateIpAddress = DomUtils.getChildText(xml, "privateIpAddress");
		this.ipAddress = DomUtils.getChildText(xml, "ipAddress");
		this.sourceDestCheck = Boolean.parseBoolean(DomUtils.getChildText(xml, "sourceDestCheck"));
		this.architecture = DomUtils.getChildText(xml, "architecture");
		this.platform = DomUtils.getChildText(xml, "platform");
		this.rootDeviceType = DomUtils.getChildText(xml, "rootDeviceType");
		this.rootDeviceName = DomUtils.getChildText(xml, "rootDeviceName");
		this.virtualizationType = DomUtils.getChildText(xml, "virtualizationType");

		Element tagSetElement = (Element) xml.getElementsByTagName("tagSet").item(0);
		if (tagSetElement == null) {
			tags = Collections.emptyMap();
		} else {
			// Items are matched at any depth under tagSet. A duplicate key keeps its first
			// position but takes the later value: items (Name,a) then (Name,b) give {Name=b}.
			NodeList nodeList = tagSetElement.getElementsByTagName("item");
			tags = new LinkedHashMap<String, String>(nodeList.getLength());
			for (int n = 0; n < nodeList.getLength(); n++) {
				Element tagItem = (Element) nodeList.item(n);
				tags.put(DomUtils.getChildText(tagItem, "key"), DomUtils.getChildText(tagItem, "value"));
			}
		}

		Element networkInterfacesElement = (Element) xml.getElementsByTagName("networkInterfaceSet").item(0);
		// A networkInterfaceSet element must be present; its child list also contains whitespace
		// text nodes, which are filtered below.
		NodeList networkInterfaceList = networkInterfacesElement.getChildNodes();
		networkInterfaces = new ArrayList<NetworkInterface>(networkInterfaceList.getLength());
		for (int n = 0; n < networkInterfaceList.getLength(); n++) {
			Node item = networkInterfaceList.item(n);
			// Only element children become NetworkInterface objects, so a set with no items gives
			// an empty list.
			if (item instanceof Element) {
				networkInterfaces.add(new NetworkInterface((Element)item));
			}
		}

		this.ebsOptimized = Boolean.parseBoolean(DomUtils.getChildText(xml, "ebsOptimized"));
	}

	public String getInstanceId() {
		return instanceId;
	}

	public String getImageId() {
		return imageId;
	}

	public Integer getInstanceStateCode() {
		return instanceStateCode;
	}

	public String getInstanceStateName() {
		return instanceStateName;
	}

	public String getDnsName() {
		return dnsName;
	}

	public String getReason() {
		return reason;
	}

	public String getKeyName() {
		return keyName;
	}

	public Integer getAmiLaunchIndex() {
		return amiLaunchIndex;
	}

	public String getProductCodes() {
		return productCodes;
	}

	public String getInstanceType() {
		return instanceType;
	}

	public Date getLaunchTime() {
		return launchTime;
	}

	public Placement getPlacement() {
		return placement;
	}

	public String getSubnetId() {
		return subnetId;
	}

	public String getVpcId() {
		return vpcId;
	}

	public String getPrivateIpAddress() {
		return privateIpAddress;
	}

	public boolean isSourceDestCheck() {
		return sourceDestCheck;
	}

	public String getArchitecture() {
		return architecture;
	}

	public String getPlatform() {
		return platform;
	}

	public String getRootDeviceType() {
		return rootDeviceType;
	}

	public String getRootDeviceName() {
		return rootDeviceName;
	}

	public Map<String, String> getTags() {
		return tags;
	}

	public String getVirtualizationType() {
		return virtualizationType;
	}

	public boolean isEbsOptimized() {
		return ebsOptimized;
	}

	public String getIpAddress() {
		return ipAddress;
	}

	public List<NetworkInterface> getNetworkInterfaces() {
		return networkInterfaces;
	}

	/**
	 * Includes every field; placement, tags and the interfaces appear through their own toString
	 * output.
	 */
	public String toString() {
		return "Instance{" +
				"instanceId='" + instanceId + '\'' +
				", imageId='" + imageId + '\'' +
				", instanceStateCode=" + instanceStateCode +
				", instanceStateName='" + instanceStateName + '\'' +
				", dnsName='" + dnsName + '\'' +
				", reason='" + reason + '\'' +
				", keyName='" + keyName + '\'' +
				", amiLaunchIndex=" + amiLaunchIndex +
				", productCodes='" + productCodes + '\'' +
				", instanceType='" + instanceType + '\'' +
				", launchTime=" + launchTime +
				", placement=" + placement +
				", subnetId='" + subnetId + '\'' +
				", vpcId='" + vpcId + '\'' +
				", privateIpAddress='" + privateIpAddress + '\'' +
				", sourceDestCheck=" + sourceDestCheck +
				", architecture='" + architecture + '\'' +
				", platform='" + platform + '\'' +
				", rootDeviceType='" + rootDeviceType + '\'' +
				", rootDeviceName='" + rootDeviceName + '\'' +
				", tags=" + tags +
				", virtualizationType='" + virtualizationType + '\'' +
				", ebsOptimized=" + ebsOptimized +
				", ipAddress='" + ipAddress + '\'' +
				", networkInterfaces=" + networkInterfaces +
				'}';
	}
}
