/*
 * Holds the identifying details of one EC2 security group read from an XML element, each kept as
 * the raw text of the matching direct child. The values are fixed at construction and only read
 * afterwards.
 */
package com.nortetix.aws.ec2;

import com.nortetix.xml.DomUtils;

import org.w3c.dom.Element;

public class SecurityGroup {
    private final String ownerId;
    private final String groupId;
    private final String groupName;
    private final String groupDescription;
    private final String vpcId;

    // Constructors ***********************************************************************************************************************

    public SecurityGroup(Element xml) {
        // Each field reads a direct child only, and no nested lists of the element are parsed
        // here.
        this.ownerId = DomUtils.getChildText(xml, "ownerId");
        this.groupId = DomUtils.getChildText(xml, "groupId");
        this.groupName = DomUtils.getChildText(xml, "groupName");
        this.groupDescription = DomUtils.getChildText(xml, "groupDescription");
        this.vpcId =DomUtils.getChildText(xml, "vpcId");
    }

    // Accessors **************************************************************************************************************************

    public String getOwnerId() {
        return ownerId;
    }

    public String getGroupId() {
        return groupId;
    }

    public String getGroupName() {
        return groupName;
    }

    public String getGroupDescription() {
        return groupDescription;
    }

    public String getVpcId() {
        return vpcId;
    }

    // Object Methods *********************************************************************************************************************

    @Override
    public String toString() {
        // Every field is printed, with text values in single quotes, and a null field prints as
        // null.
        return "SecurityGroup{" +
                "ownerId='" + ownerId + '\'' +
                ", groupId='" + groupId + '\'' +
                ", groupName='" + groupName + '\'' +
                ", groupDescription='" + groupDescription + '\'' +
                ", vpcId='" + vpcId + '\'' +
                '}';
    }
}
