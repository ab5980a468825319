/*
 * Fetches one Lambda function's details with a GET. The URL is rebuilt from getRegion() on each
 * getEndpointUrl call, and sending and parsing come from LambdaRequest, whose call() turns the
 * JSON reply into a Map.
 */
package com.nortetix.aws.lambda;

import com.nortetix.aws.Signer;

import java.net.MalformedURLException;
import java.net.URL;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * Implements HTTP GET /2015-03-31/functions/{FunctionName}
 */
public class GetFunction extends LambdaRequest<GetFunction> {
    private final String functionName;

    public GetFunction(@Nullable Signer signer, @NotNull String functionName) {
        super(signer);
        this.functionName = functionName;
    }

    /**
     * Adds the Qualifier query parameter and returns this, so it can be chained before call().
     */
    public GetFunction setQualifier(String qualifier) {
        setQueryParam("Qualifier", qualifier);
        return this;
    }

    @Override
    protected URL getEndpointUrl() throws MalformedURLException {
        return new URL("https", "lambda." + getRegion().code + ".amazonaws.com", "/2015-03-31/functions/"  + functionName);
    }
}
