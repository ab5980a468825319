/*
 * Holds the details of one EC2 network interface parsed from an XML item element, including the
 * list of its private IP addresses. The constructor reads every field once from the element and
 * builds one PrivateIpAddress per item of the nested address set. Afterwards the object only
 * exposes these values through getters and toString.
 */
package com.nortetix.aws.ec2;

import com.nortetix.xml.DomUtils;

import java.util.LinkedList;
import java.util.List;

import org.w3c.dom.Element;

public class NetworkInterface {
    private final String networkInterfaceId;
    private final String subnetId;
    private final String vpcId;
    private final String description;
    private final String ownerId;
    private final String status;
    private final String macAddress;
    private final String primaryPrivateIpAddress;
    private final Boolean sourceDestCheck;
    /**
     * Filled in the constructor in document order, and the getter hands out this same list.
     */
    private final List<PrivateIpAddress> privateIpAddresses;

    // Constructors ***********************************************************************************************************************

    NetworkInterface(Element item) {
        this.networkInterfaceId = DomUtils.getChildText(item, "networkInterfaceId");
        this.subnetId = DomUtils.getChildText(item, "subnetId");
        this.vpcId = DomUtils.getChildText(item, "vpcId");
        this.description = DomUtils.getChildText(item, "description");
        this.ownerId = DomUtils.getChildText(item, "ownerId");
        this.status = DomUtils.getChildText(item, "status");
        this.macAddress = DomUtils.getChildText(item, "macAddress");
        // The primary address comes from the interface's own privateIpAddress child, separate from
        // the per-address entries gathered below.
        this.primaryPrivateIpAddress = DomUtils.getChildText(item, "privateIpAddress");
        // Boolean.valueOf yields true only for the text true in any letter case. A missing or
        // other value gives false, never null.
        this.sourceDestCheck = Boolean.valueOf(DomUtils.getChildText(item, "sourceDestCheck"));
        // getElementsByTagName searches all descendants, not only direct children, and the first
        // match in document order is used.
        Element privateIpAddressesSet = (Element) item.getElementsByTagName("privateIpAddressesSet").item(0);
        Iterable<Element> items = DomUtils.getChildElements(privateIpAddressesSet, "item");
        this.privateIpAddresses = new LinkedList<>();
        // Each item child becomes a PrivateIpAddress, so an interface with two address items
        // yields a two-element list.
        for (Element i : items) privateIpAddresses.add(new PrivateIpAddress(i));
    }

    // Accessors **************************************************************************************************************************

    public String getNetworkInterfaceId() {
        return networkInterfaceId;
    }

    public String getSubnetId() {
        return subnetId;
    }

    public String getVpcId() {
        return vpcId;
    }

    public String getDescription() {
        return description;
    }

    public String getOwnerId() {
        return ownerId;
    }

    public String getStatus() {
        return status;
    }

    public String getMacAddress() {
        return macAddress;
    }

    public String getPrimaryPrivateIpAddress() {
        return primaryPrivateIpAddress;
    }

    public Boolean getSourceDestCheck() {
        return sourceDestCheck;
    }

    public List<PrivateIpAddress> getPrivateIpAddresses() {
        // Returns the internal list itself, so changes made by a caller show up in this object.
        return privateIpAddresses;
    }

    // Object Methods *********************************************************************************************************************

    @Override
    public String toString() {
        return "NetworkInterface{" +
                "networkInterfaceId='" + networkInterfaceId + '\'' +
                ", subnetId='" + subnetId + '\'' +
                ", vpcId='" + vpcId + '\'' +
                ", description='" + description + '\'' +
                ", ownerId='" + ownerId + '\'' +
                ", status='" + status + '\'' +
                ", macAddress='" + macAddress + '\'' +
                ", primaryPrivateIpAddress='" + primaryPrivateIpAddress + '\'' +
                ", sourceDestCheck=" + sourceDestCheck +
                ", privateIpAddresses=" + privateIpAddresses +
                '}';
    }
}
