package com.nortetix.aws.lambda;

import com.fasterxml.jackson.databind.JsonNode;
import com.nortetix.aws.AwsRequest;
import com.nortetix.aws.AwsResult;
import com.nortetix.aws.ResponseStyle;
import com.nortetix.aws.Signer;

import java.io.IOException;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.Map;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public abstract class LambdaRequest<T> extends AwsRequest<LambdaRequest<T>> {
    public LambdaRequest(@Nullable Signer signer) {
        super(signer);
    }

    /**
     * Sends the request and reads the response as a JSON object.
     * To return an array or a string, use InvokeRequest instead of LambdaRequest
     */
    public Object call() throws IOException {
        AwsResult awsResult = sendAndValidate();
        // Parsing into a Map fails if the response is a JSON array or a bare string.
        return objectMapper.readValue(awsResult.getResponseAsString(), Map.class);
    }

    @NotNull
    protected AwsResult sendAndValidate() throws IOException {
        AwsResult awsResult = sendWithRetry();
        // A 404 is checked before validate() and becomes FunctionNotFoundException. The body must
        // contain a Message field.
        if(awsResult.getHttpStatusCode() == 404) {
            JsonNode json = objectMapper.readTree(awsResult.getResponseAsString());
            throw new FunctionNotFoundException(json.get("Message").asText());
        }
        awsResult.validate();
        return awsResult;
    }

    @Override
    protected AwsResult _send(@Nullable String nextToken) throws IOException {
        // No method, body or content type is given. The timeout is 60000 ms.
        return defaultSend(getEndpointUrl(), 60000, "lambda", null,
                ResponseStyle.json, ResponseStyle.json, null, null);
    }

    /**
     * Returns the URL of the Lambda API endpoint for this request.
     */
    protected abstract URL getEndpointUrl() throws MalformedURLException;
}
