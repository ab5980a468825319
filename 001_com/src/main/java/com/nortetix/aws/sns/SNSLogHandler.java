/*
 * Forwards formatted log output to an SNS topic: the base handler hands publish a subject and the
 * accumulated text, and publish caps the length and sends one Publish request. The no-argument
 * constructor reads the topic ARN from the log configuration property and throws a
 * NullPointerException naming that property when it is absent. The two- and three-argument
 * constructors turn on asynchronous delivery.
 */
package com.nortetix.aws.sns;

import com.nortetix.aws.AwsLogHandler;
import com.nortetix.aws.Signer;

import java.io.IOException;
import java.util.Objects;
import java.util.logging.LogManager;

import org.jetbrains.annotations.NotNull;

public class SNSLogHandler extends AwsLogHandler {
  private static final String TOPIC_KEY = SNSLogHandler.class.getName() + ".topicArn";
  private static final int MAX_LENGTH = 256 * 1024;

  private final String topicArn;
  private final Signer signer;

  public SNSLogHandler() {
    this(Signer.getSignerForRole(), Objects.requireNonNull(LogManager.getLogManager().getProperty(TOPIC_KEY), "You must set the " + TOPIC_KEY + " property in the log configuration file."), true);
  }

  public SNSLogHandler(String topicArn, boolean autoflush) {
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

  @Override
  protected void publish(String subject, StringBuilder sb) throws IOException {
    String message = sb.toString();
    // Length is counted in chars; a message of 300000 chars becomes its first 262143 chars
    // (MAX_LENGTH - 1).
    if (message.length() > MAX_LENGTH) {
      message = message.substring(0, MAX_LENGTH - 1);
    }
    // Each record goes out over HTTPS as a plain message rather than a JSON message structure,
    // with the region taken from the topic ARN.
    new Publish(signer, true, message, false, topicArn).setSubject(subject).call();
  }
}
