/*
 * Wraps the identifier of one internet gateway taken from an XML element of an EC2 response. The
 * value is read once in the constructor and afterwards only returned or printed.
 */
package com.nortetix.aws.ec2;

import com.nortetix.xml.DomUtils;

import org.w3c.dom.Element;

public class InternetGateway {
    private final String internetGatewayId;

    // Constructors ***********************************************************************************************************************

    public InternetGateway(Element xml) {
        // Only the direct internetGatewayId child is read, and any other children of the element
        // are ignored.
        this.internetGatewayId = DomUtils.getChildText(xml, "internetGatewayId");
    }

    // Accessors **************************************************************************************************************************

    public String getInternetGatewayId() {
        return internetGatewayId;
    }

    // Object Methods *********************************************************************************************************************

    @Override
    public String toString() {
        return "InternetGateway{" +
                "internetGatewayId='" + internetGatewayId + '\'' +
                '}';
    }
}
