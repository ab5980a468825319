/*
 * Common base for SNS actions: subclasses add parameters, and _send turns them into one
 * form-encoded POST to the regional SNS endpoint, signed when a signer is present, returning the
 * downloaded XML result.
 */
package com.nortetix.aws.sns;

import com.nortetix.aws.AwsRequest;
import com.nortetix.aws.AwsResult;
import com.nortetix.aws.ResponseStyle;
import com.nortetix.aws.Signer;
import com.nortetix.io.IOUtils;

import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;

abstract public class SnsRequest<T> extends AwsRequest<T> {
  private final boolean encrypt;

  public SnsRequest(Signer signer, boolean encrypt) {
    super(signer);
    setQueryParam("Version", "2010-03-31");
    this.encrypt = encrypt;
  }

  @Override
  protected AwsResult _send(String token) throws IOException {
    // For region us-east-1 the host is sns.us-east-1.amazonaws.com, over HTTPS when encrypt is
    // true and HTTP otherwise.
    URL url = new URL(encrypt ? "https" : "http", "sns." + getRegion().code + ".amazonaws.com", "");
    HttpURLConnection connection = openConnection(url);

    connection.setConnectTimeout(20000);
    connection.setUseCaches(false);
    connection.setRequestMethod("POST");

    String content = IOUtils.urlEncodeMap(getAllParams());

    // Signing comes before posting because it covers these exact body bytes and sets headers that
    // cannot change once the body is written; a null signer skips it.
    if (getSigner() != null) {
      getSigner().signRequestV4(connection, getRegion(), "sns", this, content.getBytes(StandardCharsets.UTF_8));
    }
    IOUtils.postDataToUrlConnection(content, connection);
    return new AwsResult(connection, ResponseStyle.xml, this).download();
  }
}
