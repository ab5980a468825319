/*
 * Creates an SNS topic and returns its ARN, read from the first TopicArn element of the validated
 * XML response.
 */
package com.nortetix.aws.sns;

import com.nortetix.aws.AwsResult;
import com.nortetix.aws.Signer;

import java.io.IOException;

import org.jetbrains.annotations.NotNull;

public class CreateTopic extends SnsRequest<CreateTopic> {
  private int attributeCount = 0;

  public CreateTopic(Signer signer, boolean encrypt, @NotNull String name) {
    super(signer, encrypt);

    setQueryParam("Action", "CreateTopic");
    setQueryParam("Name", name);
  }

  public CreateTopic setPolicy(String policy) {
    // Entries are numbered from 1, so a second setPolicy call adds entry 2 rather than replacing
    // entry 1.
    int i = ++attributeCount;
    setPostParam("Attributes.entry." + i + ".key", "Policy");
    setPostParam("Attributes.entry." + i + ".value", policy);
    return this;
  }

  public String call() throws IOException {
    AwsResult result = sendWithRetry();
    result.validate();

    return result.getDocument().getElementsByTagName("TopicArn").item(0).getTextContent();
  }
}
