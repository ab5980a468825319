/*
 * Builds a request that creates a Lambda function. The constructor puts the name, code, handler,
 * role and an arm64 architecture into the JSON body. The runtime is kept in a field instead, so
 * setRuntime can change it until call(), which writes it into the body just before the parent
 * request is sent.
 */
package com.nortetix.aws.lambda;

import com.nortetix.aws.Signer;
import com.nortetix.aws.lambda.types.Code;

import java.io.IOException;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.Collections;
import java.util.List;

import org.jetbrains.annotations.NotNull;

public class CreateFunction extends LambdaConfigurationRequest {
    private String runtime;

    public CreateFunction(@NotNull Signer signer, @NotNull String functionName, @NotNull Code codeToUpload, @NotNull String handler, @NotNull String roleArn) {
        super(signer);
        setJsonParam("FunctionName", functionName);
        setJsonParam("Code", codeToUpload);
        setJsonParam("Handler", handler);
        setJsonParam("Role", roleArn);
        setJsonParam("Architectures", List.of("arm64"));
        // Default runtime; setRuntime replaces it any time before call().
        runtime = "java21";
    }

    @Override
    protected URL getEndpointUrl() throws MalformedURLException {
        return new URL("https", "lambda." + getRegion().code + ".amazonaws.com", "/2015-03-31/functions");
    }

    /**
     * Valid values are 'java17', 'provided.al2023', and others.
     */
    public void setRuntime(String runtime) {
        this.runtime = runtime;
    }

    @Override
    public Object call() throws IOException {
        // SnapStart can't be used with java8.
        setJsonParam("Runtime", runtime);
        // Only java8 and java8.al2 go without SnapStart; every other runtime string gets SnapStart
        // applied on published versions.
        if (!"java8".equals(runtime) && !"java8.al2".equals(runtime)) {
            setJsonParam("SnapStart", Collections.singletonMap("ApplyOn", "PublishedVersions"));
        }
        return super.call();
    }
}
