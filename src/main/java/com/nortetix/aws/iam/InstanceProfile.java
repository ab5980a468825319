package com.nortetix.aws.iam;

import com.nortetix.xml.DomUtils;

import org.w3c.dom.Element;

/**
 * An instance profile, which hands a role to EC2 instances.
 */
public class InstanceProfile {
    private final String name;
    private final String arn;

    InstanceProfile(Element xml) {
        name = DomUtils.getChildText(xml, "InstanceProfileName");
        arn = DomUtils.getChildText(xml, "Arn");
    }

    @Override
    public String toString() {
        return name + " (" + arn + ")";
    }
}
