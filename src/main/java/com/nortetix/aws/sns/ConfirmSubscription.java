/*
 * Confirms an SNS subscription in one of two ways: the signed ConfirmSubscription action with a
 * token and topic ARN, or a direct request to the confirmation URL itself. The constructor used
 * decides the path, because _send checks whether subscriptionUrl was set.
 */
package com.nortetix.aws.sns;

import com.nortetix.aws.AwsResult;
import com.nortetix.aws.ResponseStyle;
import com.nortetix.aws.Signer;

import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;

import org.jetbrains.annotations.NotNull;

public class ConfirmSubscription extends SnsRequest<ConfirmSubscription> {
  private URL subscriptionUrl;

  public ConfirmSubscription(Signer signer, boolean encrypt, @NotNull String token, @NotNull String topicArn) {
    super(signer, encrypt);

    setQueryParam("Action", "ConfirmSubscription");
    setQueryParam("TopicArn", topicArn);
    setQueryParam("Token", token);
  }

  /**
   * No signer is passed, so only the URL's own contents authorize the request; a malformed URL is
   * rethrown as IllegalArgumentException.
   */
  public ConfirmSubscription(@NotNull String subscriptionUrl) {
    super(null, true);

    try {
      this.subscriptionUrl = new URL(subscriptionUrl);
    } catch (MalformedURLException e) {
      throw new IllegalArgumentException(e);
    }
  }

  public void call() throws IOException {
    sendWithRetry().validate();
  }

  @Override
  protected AwsResult _send(String nextToken) throws IOException {
    if (subscriptionUrl == null) {
      return super._send(nextToken);
    }

    // The response is read as XML and downloaded before returning, so call can validate it.
    AwsResult result = new AwsResult(openConnection(subscriptionUrl), ResponseStyle.xml, ResponseStyle.xml, this);
    result.download();
    return result;
  }

}
