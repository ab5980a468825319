/*
 * Holds one private IP address entry of a network interface, read from an XML item element,
 * together with the public address information attached to it. NetworkInterface builds one of
 * these per item of its address set.
 */
package com.nortetix.aws.ec2;

import com.nortetix.xml.DomUtils;

import org.w3c.dom.Element;

public class PrivateIpAddress {
    private final String privateIpAddress;
    private final Boolean primary;
    private final String publicIp;
    private final String publicDnsName;
    private final String ipOwnerId;

    // Constructors ***********************************************************************************************************************

    public PrivateIpAddress(Element xml) {
        this.privateIpAddress = DomUtils.getChildText(xml, "privateIpAddress");
        // Boolean.valueOf gives true only for the text true, ignoring case, and a missing element
        // yields false.
        this.primary = Boolean.valueOf(DomUtils.getChildText(xml, "primary"));
        // Unlike the two fields above, these three are read with getRecursiveChildText instead of
        // getChildText, and each is stored as the raw text returned.
        this.publicIp = DomUtils.getRecursiveChildText(xml, "publicIp");
        this.publicDnsName = DomUtils.getRecursiveChildText(xml, "publicDnsName");
        this.ipOwnerId = DomUtils.getRecursiveChildText(xml, "ipOwnerId");
    }

    // Accessors **************************************************************************************************************************

    public String getPrivateIpAddress() {
        return privateIpAddress;
    }

    public Boolean getPrimary() {
        // Boolean.valueOf never returns null and the field is final, so this getter never returns
        // null either.
        return primary;
    }

    public String getPublicIp() {
        return publicIp;
    }

    public String getPublicDnsName() {
        return publicDnsName;
    }

    public String getIpOwnerId() {
        return ipOwnerId;
    }

    // Object Methods *********************************************************************************************************************

    @Override
    public String toString() {
        return "PrivateIpAddress{" +
                "privateIpAddress='" + privateIpAddress + '\'' +
                ", primary=" + primary +
                ", publicIp='" + publicIp + '\'' +
                ", publicDnsName='" + publicDnsName + '\'' +
                ", ipOwnerId='" + ipOwnerId + '\'' +
                '}';
    }
}
