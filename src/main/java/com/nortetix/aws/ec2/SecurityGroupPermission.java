/*
 * Holds the protocol and port range of one security group rule read from an XML element. The ports
 * stay as strings and are never parsed to numbers.
 */
package com.nortetix.aws.ec2;

import com.nortetix.xml.DomUtils;

import org.w3c.dom.Element;

public class SecurityGroupPermission {
    private final String fromPort;
    private final String toPort;
    private final String ipProtocol;

    public String getFromPort() {
        return fromPort;
    }

    public String getToPort() {
        return toPort;
    }

    public String getIpProtocol() {
        return ipProtocol;
    }

    public SecurityGroupPermission(Element xml) {
        // All three are read with getRecursiveChildText, not with getChildText as in the range
        // classes.
        this.fromPort = DomUtils.getRecursiveChildText(xml, "fromPort");
        this.toPort = DomUtils.getRecursiveChildText(xml, "toPort");
        this.ipProtocol = DomUtils.getRecursiveChildText(xml, "ipProtocol");
    }

    @Override
    public String toString() {
        return "IpPermissions{" +
                "ipProtocol='" + ipProtocol + '\'' +
                ", fromPort=" + fromPort +
                ", toPort=" + toPort +
                '}';
    }
}
