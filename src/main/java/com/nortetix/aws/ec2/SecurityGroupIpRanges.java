/*
 * Holds one IPv4 range entry of a security group rule, read from an XML element, with the CIDR
 * block and its description kept as raw text.
 */
package com.nortetix.aws.ec2;

import com.nortetix.xml.DomUtils;

import org.w3c.dom.Element;

public class SecurityGroupIpRanges {
    private final String cidrIp;
    private final String description;

    public String getCidrIp() {
        return cidrIp;
    }

    public String getDescription() {
        return description;
    }

    public SecurityGroupIpRanges(Element xml) {
        // Both values come from direct children only.
        this.cidrIp = DomUtils.getChildText(xml, "cidrIp");
        this.description = DomUtils.getChildText(xml, "description");
    }

    @Override
    public String toString() {
        return "IpRanges{{'CidrIp='" + cidrIp + "', Description='" + description + "'},'}";
    }
}
