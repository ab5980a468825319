package com.nortetix.aws.ec2;

import com.nortetix.xml.DomUtils;

import org.w3c.dom.Element;

/**
 * A key and value from a tagSet item.
 */
public class Tag {
    private final String key;
    private final String value;

    Tag(Element xml) {
        key = DomUtils.getChildText(xml, "key");
        value = DomUtils.getChildText(xml, "value");
    }

    @Override
    public String toString() {
        return key + "=" + value;
    }
}
