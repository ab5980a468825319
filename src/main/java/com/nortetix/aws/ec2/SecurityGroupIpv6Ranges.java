/*
 * Holds one IPv6 range entry of a security group rule, read from an XML element, with the CIDR
 * block and its description kept as raw text.
 */
package com.nortetix.aws.ec2;

import com.nortetix.xml.DomUtils;

import org.w3c.dom.Element;

public class SecurityGroupIpv6Ranges {
    private final String cidrIpv6;
    private final String description;

    public String getCidrIpv6() {
        return cidrIpv6;
    }

    public String getDescription() {
        return description;
    }

    public SecurityGroupIpv6Ranges(Element xml) {
        // Only direct children named cidrIpv6 and description are read.
        this.cidrIpv6 = DomUtils.getChildText(xml, "cidrIpv6");
        this.description = DomUtils.getChildText(xml, "description");
    }

    @Override
    public String toString() {
        return "Ipv6Ranges{" +
                "CidrIpv6='" + cidrIpv6 + '\'' +
                ", Description='" + description + '\'' +
                '}';
    }
}
