/*
 * Builds a Lambda request that changes an existing function's configuration. The setters store
 * JSON body fields through the inherited setJsonParam. getEndpointUrl puts the function name into
 * the regional configuration path, and defaultSend fixes the service name and HTTP method before
 * passing the call to the parent's sender.
 */
package com.nortetix.aws.lambda;

import com.nortetix.aws.AwsResult;
import com.nortetix.aws.ResponseStyle;
import com.nortetix.aws.Signer;

import java.io.IOException;
import java.net.MalformedURLException;
import java.net.URL;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class UpdateFunctionConfiguration extends LambdaConfigurationRequest {


    private final String functionName;



    public UpdateFunctionConfiguration(@Nullable Signer signer, @NotNull String functionName) {
        super(signer);

        this.functionName = functionName;

    }



    /**
     * Stores the ARN under the JSON key Role and returns this, so calls can be chained with
     * setHandler.
     */
    public UpdateFunctionConfiguration setRole(String roleArn) {
        setJsonParam("Role", roleArn);
        return this;
    }



    public UpdateFunctionConfiguration setHandler(String handler) {
        setJsonParam("Handler", handler);
        return this;
    }



    @Override
    protected URL getEndpointUrl() throws MalformedURLException {
        return new URL("https", "lambda." + getRegion().code + ".amazonaws.com",
                "/2015-03-31/functions/" + functionName + "/configuration");
    }

    /**
     * Ignores the serviceName and method it is given and always sends as service lambda with PUT;
     * the other arguments pass through unchanged.
     */
    @Override
    protected AwsResult defaultSend(URL endpoint, int timeout, String serviceName, @Nullable String method, ResponseStyle responseStyle, ResponseStyle errorStyle, @Nullable byte[] payload, @Nullable String contentType) throws IOException {
        return super.defaultSend(endpoint, timeout, "lambda", "PUT", responseStyle, errorStyle, payload, contentType);
    }
}
