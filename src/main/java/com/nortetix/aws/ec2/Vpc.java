package com.nortetix.aws.ec2;

import com.nortetix.xml.DomUtils;

import org.w3c.dom.Element;

/**
 * Immutable view of one VPC element from an EC2 response. All fields are fixed at construction.
 */
public class Vpc {
  private final String vpcId;         //ID of the VPC.
  private final String state;         //State of the VPC (pending | available).
  private final String cidrBlock;     //CIDR block the VPC covers.
  private final String dhcpOptionsId; //ID of the set of DHCP options.
  private final String instanceTenancy; //Allowed tenancy of instances launched into the VPC.
  private final boolean isDefault;

  public Vpc(Element xml) {
    /*
    EC2 XML
    <vpcId>vpc-57ecf435</vpcId>
    <state>available</state>
    <cidrBlock>172.31.0.0/16</cidrBlock>
    <dhcpOptionsId>dopt-b60af0d2</dhcpOptionsId>
    <instanceTenancy>default</instanceTenancy>
    <isDefault>true</isDefault>
     */
    vpcId = DomUtils.getChildText(xml, "vpcId");
    state = DomUtils.getChildText(xml, "state");
    cidrBlock = DomUtils.getChildText(xml, "cidrBlock");
    dhcpOptionsId = DomUtils.getChildText(xml, "dhcpOptionsId");
    instanceTenancy = DomUtils.getChildText(xml, "instanceTenancy");
    // Only "true" in any letter case gives true. A missing or other value makes the VPC count as
    // non-default.
    isDefault = Boolean.valueOf(DomUtils.getChildText(xml, "isDefault"));
  }

  public String getVpcId() {
    return vpcId;
  }

  public String getState() {
    return state;
  }

  public String getCidrBlock() {
    return cidrBlock;
  }

  public String getDhcpOptionsId() {
    return dhcpOptionsId;
  }

  public String getInstanceTenancy() {
    return instanceTenancy;
  }

  public boolean isDefault() {
    return isDefault;
  }

  @Override
  public String toString() {
    return "Vpc{" +
        "vpcId='" + vpcId + '\'' +
        ", state='" + state + '\'' +
        ", cidrBlock='" + cidrBlock + '\'' +
        ", dhcpOptionsId='" + dhcpOptionsId + '\'' +
        ", instanceTenancy='" + instanceTenancy + '\'' +
        ", isDefault=" + isDefault +
        '}';
  }
}
