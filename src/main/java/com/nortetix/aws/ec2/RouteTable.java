/*
 * Holds the identifier of one EC2 route table and the VPC it belongs to, read from an XML item
 * element. The values are set once and only read afterwards.
 */
package com.nortetix.aws.ec2;

import com.nortetix.xml.DomUtils;

import org.w3c.dom.Element;

public class RouteTable {
    private final String routeTableId;
    private final String vpcId;

    // Constructors ***********************************************************************************************************************

    public RouteTable(Element item) {
        // Only these two direct children are read, and any other content of the item element is
        // not kept.
        this.routeTableId = DomUtils.getChildText(item, "routeTableId");
        this.vpcId = DomUtils.getChildText(item, "vpcId");
    }

    // Accessors **************************************************************************************************************************

    public String getRouteTableId() {
        return routeTableId;
    }

    public String getVpcId() {
        return vpcId;
    }

    // Object Methods *********************************************************************************************************************

    @Override
    public String toString() {
        return "RouteTable{" +
                "routeTableId='" + routeTableId + '\'' +
                ", vpcId='" + vpcId + '\'' +
                '}';
    }
}
