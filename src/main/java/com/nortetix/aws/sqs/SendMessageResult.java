/*
 * Keeps the message id and the body checksum text that SQS returns for a sent message, both read
 * once from the response element.
 */
package com.nortetix.aws.sqs;

import com.nortetix.xml.DomUtils;

import org.w3c.dom.Element;

/**
 * The answer to SendMessage.
 */
public class SendMessageResult {
    private final String messageId;
    private final String md5OfMessageBody;

    SendMessageResult(Element xml) {
        messageId = DomUtils.getChildText(xml, "MessageId");
        md5OfMessageBody = DomUtils.getChildText(xml, "MD5OfMessageBody");
    }

    public String getMessageId() {
        return messageId;
    }

    public String getMd5OfMessageBody() {
        return md5OfMessageBody;
    }
}
