/*
 * Holds one SQS message parsed from a ReceiveMessage response element: its id, receipt handle,
 * body and named attributes. Attribute values are kept as text, whether they are string or binary,
 * and the typed getters read them back by name.
 */
package com.nortetix.aws.sqs;

import com.nortetix.xml.DomUtils;

import java.math.BigDecimal;
import java.util.LinkedHashMap;
import java.util.Map;

import org.jetbrains.annotations.Nullable;
import org.w3c.dom.Element;

/**
 * A message received from a queue, with its message attributes.
 */
public class Message {
    private final String messageId;
    private final String receiptHandle;
    private final String body;
    /**
     * Insertion-ordered, so the attributes keep the order of the response; the getter hands out
     * this map itself.
     */
    private final Map<String, MessageAttribute> messageAttributes = new LinkedHashMap<>();

    /**
     * One message attribute: its data type and its value as text.
     */
    public record MessageAttribute(String dataType, String stringData) {
        public String getStringData() {
            return stringData;
        }
    }

    Message(Element xml) {
        messageId = DomUtils.getChildText(xml, "MessageId");
        receiptHandle = DomUtils.getChildText(xml, "ReceiptHandle");
        body = DomUtils.getChildText(xml, "Body");
        for (Element attribute : DomUtils.getChildElements(xml, "MessageAttribute")) {
            // Only the first Value child is read, and an attribute without one makes next() throw
            // NoSuchElementException.
            Element value = DomUtils.getChildElements(attribute, "Value").iterator().next();
            String text = DomUtils.getChildText(value, "StringValue");
            // StringValue wins; when it is missing, the BinaryValue text is stored instead, so
            // stringData can hold binary data as it appears in the XML.
            messageAttributes.put(DomUtils.getChildText(attribute, "Name"), new MessageAttribute(
                DomUtils.getChildText(value, "DataType"), text != null ? text : DomUtils.getChildText(value, "BinaryValue")));
        }
    }

    public String getMessageId() {
        return messageId;
    }

    public String getReceiptHandle() {
        return receiptHandle;
    }

    public String getBody() {
        return body;
    }

    public Map<String, MessageAttribute> getMessageAttributes() {
        return messageAttributes;
    }

    public @Nullable String getMessageAttributeStringData(String name) {
        MessageAttribute attribute = messageAttributes.get(name);
        return attribute == null ? null : attribute.getStringData();
    }

    public @Nullable Number getMessageAttributeNumberData(String name) {
        String text = getMessageAttributeStringData(name);
        // Parses the stored text as a BigDecimal, so 12.50 keeps its scale; text that is not a
        // number throws NumberFormatException.
        return text == null ? null : new BigDecimal(text);
    }

    @Override
    public String toString() {
        return "Message{id=" + messageId + ", attributes=" + messageAttributes.keySet() + '}';
    }
}
