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
 * There is a confusing tradeoff here.  If you make the alias and describe it as `$LATEST`, then you will get an alias
 * whose version constantly changes with code updates.  If you make the alias after you have a published code version,
 * then your alias will always point to that same code version.
 */
public class CreateAlias extends LambdaRequest<CreateAlias> {
    private final String functionName;

    /**
     * The function name goes into the URL path; the alias name and version go into the JSON body,
     * with a description added only through setDescription.
     */
    public CreateAlias(@Nullable Signer signer, @NotNull String functionName, @NotNull String aliasName, @NotNull String functionVersion) {
        super(signer);
        this.functionName = functionName;
        setJsonParam("Name", aliasName);
        setJsonParam("FunctionVersion", functionVersion);
    }

    public CreateAlias setDescription(String description) {
        setJsonParam("Description", description);
        return this;
    }

    @Override
    protected URL getEndpointUrl() {
        try {
            return new URL("https", "lambda." + getRegion().code + ".amazonaws.com", IOUtils.urlEncoded("/2015-03-31/functions/%s/aliases", functionName));
        } catch (MalformedURLException e) {
            // This override declares no checked exception, so a malformed URL is rethrown
            // unchecked.
            throw new RuntimeException(e);
        }
    }

    @Override
    protected AwsResult _send(@Nullable String nextToken) throws IOException {
        // nextToken is ignored; the alias is created with a single POST of the JSON params.
        return defaultSend(getEndpointUrl(), 60_000, "lambda", "POST", ResponseStyle.json, ResponseStyle.json, null, null);
    }
}
