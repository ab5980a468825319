/*
 * Sends formatted log output to an SNS topic, publishing each block of text that the base handler
 * passes to publish. The topic and the credentials come either from log configuration properties
 * keyed by this class's name or from constructor arguments. When neither key is configured, the
 * role's signer is used. Text longer than 256 KiB of UTF-8 is truncated before it is published.
 */
package com.nortetix.aws.sns;

import com.nortetix.aws.AwsLogHandler;
import com.nortetix.aws.Signer;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.logging.LogManager;
import java.util.logging.SimpleFormatter;

import org.jetbrains.annotations.NotNull;

public class SNSLogHandler extends AwsLogHandler {
  /**
   * SNS size limit in bytes, checked against the UTF-8 length rather than the number of chars.
   */
  private static final int MAX_LENGTH = 256 * 1024;

  private static final String TOPIC_KEY;
  private static final String ACCESS_KEY;
  private static final String SECRET_KEY;

  static {
    // Each key is the full class name plus a suffix, for example
    // com.nortetix.aws.sns.SNSLogHandler.topicArn.
    String className = SNSLogHandler.class.getName();
    TOPIC_KEY = className + ".topicArn";
    ACCESS_KEY = className + ".accessKey";
    SECRET_KEY = className + ".secretKey";
  }

  private final String topicArn;
  private final Signer signer;

  //reading settings from the log configuration file
  public SNSLogHandler() {
    super(true);
    LogManager manager = LogManager.getLogManager();
    topicArn = manager.getProperty(TOPIC_KEY);
    if (topicArn == null) {
      throw new IllegalArgumentException("You must set the " + TOPIC_KEY + " property in the log configuration file.");
    }

    String accessKey = manager.getProperty(ACCESS_KEY);
    String secretKey = manager.getProperty(SECRET_KEY);
    Signer signer = null;

    //no keys configured, so fall back to the role's signer
    if (accessKey == null && secretKey == null) {
      signer = Signer.getSignerForRole();
    }

    // Reached when at least one key is set, and then both must be present. A lone access key fails
    // with the message about the missing secret key.
    if (signer == null) {
      if (accessKey == null) {
        throw new IllegalArgumentException("You must set the " + ACCESS_KEY + " property in the log configuration file.");
      }
      if (secretKey == null) {
        throw new IllegalArgumentException("You must set the " + SECRET_KEY + " property in the log configuration file.");
      }
      signer = new Signer(accessKey, secretKey);
    }

    this.signer = signer;
    // Only this constructor sets a formatter here; the others leave formatting to the base class.
    setFormatter(new SimpleFormatter());
  }

  public SNSLogHandler(String topicArn, boolean autoflush) {
    // Uses the role signer and, through the next constructor, asynchronous sending.
    this(Signer.getSignerForRole(), topicArn, autoflush);
  }

  public SNSLogHandler(@NotNull Signer signer, String topicArn, boolean autoflush) {
    this(signer, topicArn, autoflush, true);
  }

  public SNSLogHandler(@NotNull Signer signer, String topicArn, boolean autoflush, boolean asynchronous) {
    super(autoflush, asynchronous);
    this.signer = signer;
    this.topicArn = topicArn;
  }

  protected void publish(StringBuilder sb) throws IOException {
    String message = sb.toString();
    // 256 * 1024 = 262144 bytes of UTF-8; a longer message keeps only its first 262143 bytes, less
    // a character cut in two.
    byte[] bytes = message.getBytes(StandardCharsets.UTF_8);
    if (bytes.length > MAX_LENGTH) {
      message = new String(bytes, 0, MAX_LENGTH - 1, StandardCharsets.UTF_8).replaceAll("\uFFFD+$", "");
    }
    // Every message is published with the subject supplied by the base handler.
    new Publish(signer, true, message, false, topicArn).setSubject(getSubject()).call();
  }
}
