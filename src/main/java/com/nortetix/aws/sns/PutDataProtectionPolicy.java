/*
 * Attaches a JSON data protection policy to the resource named by the ARN, sending both in the
 * POST body; call sends with retry and validates the result.
 */
package com.nortetix.aws.sns;

import com.nortetix.aws.Signer;

import java.io.IOException;

import org.jetbrains.annotations.NotNull;

public class PutDataProtectionPolicy extends SnsRequest<PutDataProtectionPolicy> {
  public PutDataProtectionPolicy(Signer signer, boolean encrypt, @NotNull String topicArn, @NotNull String policyJsonDocument) {
    super(signer, encrypt);

    setQueryParam("Action", "PutDataProtectionPolicy");
    setPostParam("ResourceArn", topicArn);
    setPostParam("DataProtectionPolicy", policyJsonDocument);
  }

  public void call() throws IOException {
    sendWithRetry().validate();
  }
}
