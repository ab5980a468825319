package com.nortetix.aws.iam;

import com.nortetix.xml.DomUtils;

import org.w3c.dom.Element;

/**
 * A managed IAM policy.
 */
public class Policy {
    private final String name;
    private final String arn;

    Policy(Element xml) {
        name = DomUtils.getChildText(xml, "PolicyName");
        arn = DomUtils.getChildText(xml, "Arn");
    }

    public String getArn() {
        return arn;
    }

    /**
     * The ARN of the account's own policy of that name.
     */
    public static String nameToArn(String accountId, String policyName) {
        return "arn:aws:iam::" + accountId + ":policy/" + policyName;
    }

    @Override
    public String toString() {
        return name + " (" + arn + ")";
    }
}
