/*
 * Turns one subnet element of an EC2 XML response into an immutable value object. The
 * package-private constructor reads each child element's text through DomUtils.getChildText,
 * converting the address count to an int and the two flags to booleans, and the getters and
 * toString only expose those stored values.
 */
package com.nortetix.aws.ec2;

import com.nortetix.xml.DomUtils;

import org.w3c.dom.Element;

public class Subnet {
  /*
    DescribeSubnet response:
    <subnetId>subnet-bdb198d5</subnetId>
    <state>available</state>
    <vpcId>vpc-6ce93405</vpcId>
    <cidrBlock>172.31.2.0/24</cidrBlock>
    <availableIpAddressCount>250</availableIpAddressCount>
    <availabilityZone>us-west-2a</availabilityZone>
    <defaultForAz>true</defaultForAz>
    <mapPublicIpOnLaunch>true</mapPublicIpOnLaunch>
    */
  private final String subnetId;
  private final String state;
  private final String vpcId;
  private final String cidrBlock; //CIDR block for assigning private IP addresses.
  private final int availableIpAddressCount;
  private final String availabilityZone;
  private final boolean defaultForAvailabilityZone;
  private final Boolean mapPublicIpOnLaunch;

  /**
   * Expects the subnet element itself, with children named as in the sample above.
   */
  Subnet(Element item) {
    subnetId = DomUtils.getChildText(item, "subnetId");
    state = DomUtils.getChildText(item, "state");
    vpcId = DomUtils.getChildText(item, "vpcId");
    cidrBlock = DomUtils.getChildText(item, "cidrBlock");
    // Parses the text as a decimal int, e.g. "250" gives 250; text that is not an integer, or
    // null, throws NumberFormatException and no Subnet is created.
    availableIpAddressCount = Integer.valueOf(DomUtils.getChildText(item, "availableIpAddressCount"));
    availabilityZone = DomUtils.getChildText(item, "availabilityZone");
    // Boolean.valueOf yields true only for "true" in any letter case; any other text, or null,
    // gives false.
    defaultForAvailabilityZone = Boolean.valueOf(DomUtils.getChildText(item, "defaultForAz"));
    // Always stored as Boolean.TRUE or Boolean.FALSE, so the getter never returns null.
    mapPublicIpOnLaunch = Boolean.valueOf(DomUtils.getChildText(item, "mapPublicIpOnLaunch"));
  }

  public String getSubnetId() {
    return subnetId;
  }

  public String getState() {
    return state;
  }

  public String getVpcId() {
    return vpcId;
  }

  public String getCidrBlock() {
    return cidrBlock;
  }

  public int getAvailableIpAddressCount() {
    return availableIpAddressCount;
  }

  public String getAvailabilityZone() {
    return availabilityZone;
  }

  public boolean isDefaultForAvailabilityZone() {
    return defaultForAvailabilityZone;
  }

  public Boolean getMapPublicIpOnLaunch() {
    return mapPublicIpOnLaunch;
  }

  @Override
  public String toString() {
    return "Subnet{" +
        "subnetId='" + subnetId + '\'' +
        ", state='" + state + '\'' +
        ", vpcId='" + vpcId + '\'' +
        ", cidrBlock='" + cidrBlock + '\'' +
        ", availableIpAddressCount=" + availableIpAddressCount +
        ", availabilityZone='" + availabilityZone + '\'' +
        ", defaultForAvailabilityZone=" + defaultForAvailabilityZone +
        ", mapPublicIpOnLaunch=" + mapPublicIpOnLaunch +
        '}';
  }
}
