/*
 * Sets an attribute on a topic; only the access policy is offered, through setPolicy, so a request
 * sent without it carries no attribute name or value.
 */
package com.nortetix.aws.sns;

import com.nortetix.aws.AwsResult;
import com.nortetix.aws.Signer;

import java.io.IOException;

import org.jetbrains.annotations.NotNull;

public class SetTopicAttributes extends SnsRequest<SetTopicAttributes> {
  public SetTopicAttributes(Signer signer, boolean encrypt, @NotNull String topicArn) {
    super(signer, encrypt);

    setQueryParam("Action", "SetTopicAttributes");
    setPostParam("TopicArn", topicArn);
  }

  /**
   * The request holds one AttributeName and AttributeValue pair.
   */
  public SetTopicAttributes setPolicy(String policy) {
    setPostParam("AttributeName", "Policy");
    setPostParam("AttributeValue", policy);
    return this;
  }

  public void call() throws IOException {
    AwsResult result = sendWithRetry();
    result.validate();
  }
}
