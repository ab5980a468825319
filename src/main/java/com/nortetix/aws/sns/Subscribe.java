/*
 * Subscribes an endpoint to an SNS topic with the given protocol and returns the subscription ARN
 * from the XML response; optional attributes are added as numbered entries before call.
 */
package com.nortetix.aws.sns;

import com.nortetix.aws.AwsResult;
import com.nortetix.aws.Signer;

import java.io.IOException;

import org.jetbrains.annotations.NotNull;

public class Subscribe extends SnsRequest<Subscribe> {
  private int attributeCount = 0;

  public Subscribe(Signer signer, boolean encrypt, @NotNull String topicAmazonResourceName, @NotNull String protocol, @NotNull String endpoint) {
    super(signer, encrypt);

    setQueryParam("Action", "Subscribe");
    setQueryParam("Endpoint", endpoint);
    setQueryParam("Protocol", protocol);
    setQueryParam("TopicArn", topicAmazonResourceName);
  }

  public String call() throws IOException {
    AwsResult result = sendWithRetry();
    result.validate();

    // Only the first SubscriptionArn element in the response is read.
    return result.getDocument().getElementsByTagName("SubscriptionArn").item(0).getTextContent();
  }

  public Subscribe setRawMessageDelivery(boolean raw) {
    // Entries start at 1 and each call adds a new one, so two calls send two RawMessageDelivery
    // entries.
    int i = ++attributeCount;
    setPostParam("Attributes.entry." + i + ".key", "RawMessageDelivery");
    setPostParam("Attributes.entry." + i + ".value", String.valueOf(raw));
    return this;
  }

}
