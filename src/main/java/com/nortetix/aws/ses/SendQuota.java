package com.nortetix.aws.ses;

import com.nortetix.xml.DomUtils;

import org.w3c.dom.Element;

/**
 * How much the account may send; a sandbox account may send 200 messages a day.
 */
public class SendQuota {
    private static final double SANDBOX_MAX_24_HOUR_SEND = 200;

    private final double max24HourSend;

    SendQuota(Element xml) {
        max24HourSend = Double.parseDouble(DomUtils.getChildText(xml, "Max24HourSend"));
    }

    /**
     * True once the account has left the sandbox.
     */
    public boolean isProductionMode() {
        return max24HourSend > SANDBOX_MAX_24_HOUR_SEND;
    }
}
