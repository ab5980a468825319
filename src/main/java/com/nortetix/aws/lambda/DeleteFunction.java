/*
 * Deletes a Lambda function, or one version or alias of it once setQualifier adds a Qualifier
 * query parameter. _send builds the DELETE URL by hand, appends the parameters as a query string,
 * signs the connection and reads a response that has no body to parse. call() sends with retries
 * and then validates the result, so callers get no value back.
 */
package com.nortetix.aws.lambda;

import com.nortetix.aws.AwsRequest;
import com.nortetix.aws.AwsResult;
import com.nortetix.aws.ResponseStyle;
import com.nortetix.aws.Signer;
import com.nortetix.io.IOUtils;

import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Map;

import org.jetbrains.annotations.Nullable;

public class DeleteFunction extends AwsRequest<DeleteFunction> {
    private final String functionName;

    public DeleteFunction(@Nullable Signer signer, String functionName) {
        super(signer);
        this.functionName = functionName;
    }

    public DeleteFunction setQualifier(String qualifier) {
        setQueryParam("Qualifier", qualifier);
        return this;
    }

    public void call() throws IOException {
        AwsResult awsResult = sendWithRetry();
        awsResult.validate();
    }

    @Override
    protected AwsResult _send(@Nullable String nextToken) throws IOException {
        String urlStr = "https://lambda." + getRegion().code + ".amazonaws.com/2015-03-31/functions/" + functionName;
        Map<String, Object> allParams = getAllParams();
        // The query string is appended only when parameters exist, so an unqualified delete has no
        // trailing '?'.
        if (allParams.size() > 0) {
            urlStr += "?" + IOUtils.urlEncodeMap(allParams);
        }
        HttpURLConnection urlConnection = openConnection(new URL(urlStr));
        urlConnection.setUseCaches(false);
        urlConnection.setRequestMethod("DELETE");
        // The URL is opened before signing because the signer works on the live connection.
        getSigner().signRequestV4(urlConnection, getRegion(), "lambda", this, getQueryParams(), null);
        // ResponseStyle.none means no response payload is parsed; call() still validates the
        // downloaded result.
        return new AwsResult(urlConnection, ResponseStyle.none, this).download();
    }

    @Override
    public String toString() {
        return "DeleteFunction{" +
                "functionName='" + functionName + '\'' +
                "} " + super.toString();
    }
}
