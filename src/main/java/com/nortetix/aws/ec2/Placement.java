/*
 * Holds the placement details of an EC2 instance read from one XML element, keeping each value as
 * the raw text of the matching child.
 */
package com.nortetix.aws.ec2;

import com.nortetix.xml.DomUtils;

import org.w3c.dom.Element;

public class Placement {
    private final String availabilityZone;
    private final String groupName;
    private final String tenancy;

    /**
     * This constructor is package-private, so only code in this package builds it. Each field
     * comes from a direct child of the given element.
     */
    Placement(Element xml) {
        this.availabilityZone = DomUtils.getChildText(xml, "availabilityZone");
        this.groupName = DomUtils.getChildText(xml, "groupName");
        this.tenancy = DomUtils.getChildText(xml, "tenancy");
    }

    public String getAvailabilityZone() {
        return availabilityZone;
    }

    public String getGroupName() {
        return groupName;
    }

    public String getTenancy() {
        return tenancy;
    }

    @Override
    public String toString() {
        return "Placement{" +
                "availabilityZone='" + availabilityZone + '\'' +
                ", groupName='" + groupName + '\'' +
                ", tenancy='" + tenancy + '\'' +
                '}';
    }
}
