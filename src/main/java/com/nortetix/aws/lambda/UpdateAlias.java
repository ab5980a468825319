/*
 * Points a Lambda alias at a function version by sending a PUT to the alias URL. FunctionVersion
 * and Description are optional JSON params set before sending, and call() is inherited from
 * LambdaRequest, so it returns the reply as a Map.
 */
package com.nortetix.aws.lambda;

import com.nortetix.aws.AwsResult;
import com.nortetix.aws.ResponseStyle;
import com.nortetix.aws.Signer;
import com.nortetix.io.IOUtils;

import java.io.IOException;
import java.net.MalformedURLException;
import java.net.URL;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * Updates a lambda alias. Use this function to specify the lambda version
 * that should be called for the given alias name.
 * DOES NOT SUPPORT ROUTING CONFIG YET
 */
public class UpdateAlias extends LambdaRequest<UpdateAlias> {
    private final String functionName;
    private final String aliasName;

    public UpdateAlias(@Nullable Signer signer, @NotNull String functionName, @NotNull String aliasName) {
        super(signer);
        this.functionName = functionName;
        this.aliasName = aliasName;
    }

    /**
     * The version the alias should resolve to, such as the version string in a
     * PublishVersionResult.
     */
    public UpdateAlias setFunctionVersion(String functionVersion) {
        setJsonParam("FunctionVersion", functionVersion);
        return this;
    }

    public UpdateAlias setDescription(String description) {
        setJsonParam("Description", description);
        return this;
    }

    @Override
    protected URL getEndpointUrl() {
        try {
            // Both names are URL-encoded and fill the two %s slots in order: function first, alias
            // second.
            return new URL("https", "lambda." + getRegion().code + ".amazonaws.com", IOUtils.urlEncoded("/2015-03-31/functions/%s/aliases/%s", functionName, aliasName));
        } catch (MalformedURLException e) {
            // Rethrown unchecked because this override declares no checked exceptions.
            throw new RuntimeException(e);
        }
    }

    @Override
    protected AwsResult _send(@Nullable String nextToken) throws IOException {
        return defaultSend(getEndpointUrl(), 60000, "lambda", "PUT", ResponseStyle.json, ResponseStyle.json, null, null);
    }
}
