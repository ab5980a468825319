/*
 * Invokes one Lambda function with a JSON payload and returns the raw reply text. It replaces
 * LambdaRequest's default send with a POST carrying the payload. sendAndValidate still maps a 404
 * to FunctionNotFoundException and checks other errors before call() reads the body.
 */
package com.nortetix.aws.lambda;

import com.nortetix.aws.AwsResult;
import com.nortetix.aws.ResponseStyle;
import com.nortetix.aws.Signer;
import com.nortetix.io.IOUtils;

import java.io.IOException;
import java.net.MalformedURLException;
import java.net.URL;
import java.nio.charset.StandardCharsets;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * Encapsulates a Lambda invocation
 */
public class InvokeRequest extends LambdaRequest<InvokeRequest> {
    @NotNull
    private final String functionName;
    @NotNull
    private final String payload;

    public InvokeRequest(@Nullable Signer signer, @NotNull String functionName, @NotNull String payload) {
        super(signer);
        this.functionName = functionName;
        this.payload = payload;
    }

    @Override
    protected URL getEndpointUrl() {
        try {
            // The function name passes through IOUtils.urlEncoded into the %s slot of the path
            // template.
            return new URL("https", "lambda." + getRegion().code + ".amazonaws.com", IOUtils.urlEncoded("/2015-03-31/functions/%s/invocations", functionName));
        } catch (MalformedURLException e) {
            // The override declares no checked exceptions, so the MalformedURLException is
            // rethrown unchecked.
            throw new RuntimeException(e);
        }
    }

    @Override
    protected AwsResult _send(@Nullable String nextToken) throws IOException {
        // The payload string is encoded as UTF-8 bytes and sent with an application/json content
        // type.
        return defaultSend(getEndpointUrl(), 60000, "lambda", "POST", ResponseStyle.json,
                ResponseStyle.json, payload.getBytes(StandardCharsets.UTF_8), "application/json");
    }

    @Override
    public String call() throws IOException {
        // The lambda's response may be any JSON value, so it is returned as a plain string.
        AwsResult awsResult = sendAndValidate();
        return awsResult.getResponseAsString();
    }
}
