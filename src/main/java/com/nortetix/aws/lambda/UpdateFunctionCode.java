/*
 * Points an existing Lambda function at code already uploaded to S3. The constructor fills the
 * JSON params with the publish flag, bucket, key and arm64 architecture. LambdaRequest's default
 * _send sends them, and the defaultSend override turns its null method into a PUT against the
 * function's /code path.
 */
package com.nortetix.aws.lambda;

import com.nortetix.aws.AwsResult;
import com.nortetix.aws.ResponseStyle;
import com.nortetix.aws.Signer;
import com.nortetix.aws.lambda.types.Code;

import java.io.IOException;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.List;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * This class publishes function code after it's been uploaded to an S3 bucket
 */
public class UpdateFunctionCode extends LambdaRequest<UpdateFunctionCode> {
    private final String functionName;

    public UpdateFunctionCode(@Nullable Signer signer, @NotNull String functionName, @NotNull Code codeToUpload) {
        super(signer);
        this.functionName = functionName;
        setJsonParam("Publish", "true");
        // Bucket and key are read from the Code object once, in the constructor, so later changes
        // to that object are not sent.
        setJsonParam("S3Bucket", codeToUpload.getS3Bucket());
        setJsonParam("S3Key", codeToUpload.getS3Key());
        // Always deploys for the arm64 architecture
        setJsonParam("Architectures", List.of("arm64"));
    }

    /**
     * Forces every request sent by this class to use the PUT method.
     */
    @Override
    protected AwsResult defaultSend(URL endpoint, int timeout, String serviceName, @Nullable String method, ResponseStyle responseStyle, ResponseStyle errorStyle, @Nullable byte[] payload, @Nullable String contentType) throws IOException {
        // The method argument is ignored, including the null passed by LambdaRequest's _send, so
        // every send from this class is a PUT.
        return super.defaultSend(endpoint, timeout, serviceName, "PUT", responseStyle, errorStyle, payload, contentType);
    }

    @Override
    protected URL getEndpointUrl() throws MalformedURLException {
        return new URL("https", "lambda." + getRegion().code + ".amazonaws.com", "/2015-03-31/functions/"  + functionName + "/code");
    }
}
