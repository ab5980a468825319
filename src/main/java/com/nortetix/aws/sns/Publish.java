/*
 * Builds a Publish request for an SNS topic, taking the request region from the topic ARN, and
 * lets callers chain a subject and numbered message attributes before call sends it with retry and
 * validates the reply. The SMS helpers reuse setMessageAttribute with the String data type.
 */
package com.nortetix.aws.sns;

import com.nortetix.aws.Region;
import com.nortetix.aws.Signer;
import com.nortetix.shared.StringUtils;

import java.io.IOException;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class Publish extends SnsRequest<Publish> {
  private int messageAttributeIndex = 1;

  public Publish(Signer signer, boolean encrypt, @NotNull String message, boolean json, String topicArn) {
    super(signer, encrypt);

    setQueryParam("Action", "Publish");
    setPostParam("Message", message);
    if (json) {
      setQueryParam("MessageStructure", "json");
    }
    setQueryParam("TopicArn", topicArn);

    // The -1 limit keeps empty fields, so index 3 is the region:
    // "arn:aws:sns:us-east-1:123:alerts" gives "us-east-1"; an ARN with fewer than four fields
    // throws ArrayIndexOutOfBoundsException.
    String[] sections = topicArn.split(":", -1);
    setRegion(Region.getRegionByCode(sections[3]));
  }

  public Publish setSubject(String message) {
    // The subject goes through StringUtils.truncate with a limit of 99.
    setQueryParam("Subject", StringUtils.truncate(message, 99));
    return this;
  }

  public Publish setMessageAttribute(String name, @Nullable String value, @Nullable String dataType) {
    // The name is always written, while value and type are written only when non-null; the index
    // advances either way, so entries run 1, 2, 3 without gaps.
    setPostParam(String.format("MessageAttributes.entry.%d.Name", messageAttributeIndex), name);
    if (value != null) {
      setPostParam(String.format("MessageAttributes.entry.%d.Value.StringValue", messageAttributeIndex), value);
    }
    if (dataType != null) {
      setPostParam(String.format("MessageAttributes.entry.%d.Value.DataType", messageAttributeIndex), dataType);
    }

    ++messageAttributeIndex;
    return this;
  }

  public Publish setOriginationNumber(String originationNumber) {
    setMessageAttribute("AWS.MM.SMS.OriginationNumber", originationNumber, "String");
    return this;
  }

  public Publish setSenderId(String senderId) {
    setMessageAttribute("AWS.SNS.SMS.SenderID", senderId, "String");
    return this;
  }

  public void call() throws IOException {
    sendWithRetry().validate();
  }
}
