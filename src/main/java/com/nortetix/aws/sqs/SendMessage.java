/*
 * Builds one SQS SendMessage request. The constructor sets the action and the body and records the
 * body's MD5; optional setters add a delay and typed message attributes. call then sends the
 * request, parses the reply and checks that the queue's MD5 of the body matches the local one. The
 * body and attribute values travel as POST parameters, while attribute names and types go as query
 * parameters.
 */
package com.nortetix.aws.sqs;

import com.nortetix.aws.AwsResult;
import com.nortetix.aws.Signer;
import com.nortetix.security.EncryptionUtils;
import com.nortetix.shared.StringUtils;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.Base64;

import org.jetbrains.annotations.NotNull;
import org.w3c.dom.Element;

public class SendMessage extends SQSRequest {
  /**
   * MD5 of the UTF-8 body, computed once so that call can check what the service received.
   */
  private final byte[] messageBodyMd5;
  /**
   * Last attribute index used; attributes are numbered from 1 in the order they are added.
   */
  private int attributeCount = 0;

  public SendMessage(Signer signer, boolean encrypt, @NotNull String queueUrl, @NotNull String messageBody) {
    super(signer, encrypt, queueUrl);

    if (StringUtils.isEmpty(messageBody)) {
      throw new IllegalArgumentException("Simple Queue Service requires a non-empty message body.");
    }

    setQueryParam("Action", "SendMessage");
    setPostParam("MessageBody", messageBody);
    messageBodyMd5 = EncryptionUtils.generateMD5Hash(messageBody.getBytes(StandardCharsets.UTF_8));
  }

  public SendMessage setDelaySeconds(int delaySeconds) {
    setQueryParam("DelaySeconds", String.valueOf(delaySeconds));
    return this;
  }

  public SendMessage setMessageAttribute(String name, String value) {
    setMessageAttribute(name, value, "String");
    return this;
  }

  public SendMessage setMessageAttribute(String name, double value) {
    setMessageAttribute(name, String.valueOf(value), "Number");
    return this;
  }

  public SendMessage setMessageAttribute(String name, Number value) {
    setMessageAttribute(name, String.valueOf(value), "Number");
    return this;
  }

  /**
   * Binary values are Base64-encoded to text before they are sent.
   */
  public SendMessage setMessageAttribute(String name, byte[] value) {
    String encodedValue = Base64.getEncoder().encodeToString(value);
    setMessageAttribute(name, encodedValue, "Binary");
    return this;
  }

  /**
   * Null or empty values are skipped without using an index, so setting "a" to "" and then "b" to
   * "x" makes b attribute 1. Types starting with "Binary" send their value as BinaryValue, and all
   * other types as StringValue.
   */
  public void setMessageAttribute(String name, String rawValue, String customTypeName) {
    if (rawValue != null && rawValue.length() != 0) {
      ++attributeCount;
      setQueryParam("MessageAttribute." + attributeCount + ".Name", name);
      setQueryParam("MessageAttribute." + attributeCount + ".Value.DataType", customTypeName);
      if (customTypeName.startsWith("Binary")) {
        setPostParam("MessageAttribute." + attributeCount + ".Value.BinaryValue", rawValue);
      } else {
        setPostParam("MessageAttribute." + attributeCount + ".Value.StringValue", rawValue);
      }
    }
  }

  public SendMessageResult call() throws IOException {
    AwsResult result = sendWithRetry();
    // validate runs first so that an error response fails before the reply is parsed.
    result.validate();
    SendMessageResult sendResult = new SendMessageResult((Element) result.getDocument().getElementsByTagName("SendMessageResult").item(0));
    String expectedMd5 = EncryptionUtils.toHex(messageBodyMd5);
    // Compares the hex digest with the one the service returned, and a mismatch raises IOException
    // instead of returning the result.
    if (!expectedMd5.equals(sendResult.getMd5OfMessageBody())) {
      throw new IOException("MD5 of local message (" + expectedMd5 + ") does not match MD5 of AWS queued message (" + sendResult.getMd5OfMessageBody() + ")");
    }
    return sendResult;
  }
}
