/*
 * Builds an SNS Unsubscribe request for one subscription ARN, sends it with retries and throws if
 * the response reports an error.
 */
package com.nortetix.aws.sns;

import com.nortetix.aws.AwsResult;
import com.nortetix.aws.Signer;

import java.io.IOException;

public class Unsubscribe extends SnsRequest<Unsubscribe> {
  public Unsubscribe(Signer signer, boolean encrypt, String subscriptionArn) {
    super(signer, encrypt);
    // The parent constructor has already set the Version parameter.
    setQueryParam("Action", "Unsubscribe");
    setQueryParam("SubscriptionArn", subscriptionArn);
  }

  /**
   * Throws through validate() if the response reports an error.
   */
  public void call() throws IOException {
    AwsResult result = sendWithRetry();
    result.validate();
  }
}
