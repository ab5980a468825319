/*
 * Publishes a new version of a Lambda function with a POST to its versions endpoint. Optional
 * setters add CodeSha256, Description and RevisionId as JSON params before sending. call() goes
 * through sendAndValidate, so a 404 becomes FunctionNotFoundException, then reads the body into a
 * PublishVersionResult using its own lenient mapper instead of the shared one.
 */
package com.nortetix.aws.lambda;

import com.fasterxml.jackson.databind.DeserializationFeature;
import com.fasterxml.jackson.databind.MapperFeature;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.nortetix.aws.AwsResult;
import com.nortetix.aws.ResponseStyle;
import com.nortetix.aws.Signer;
import com.nortetix.io.IOUtils;

import java.io.IOException;
import java.io.InputStream;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.Date;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * HTTP POST /2015-03-31/functions/{FunctionName}/versions
 */
public class PublishVersion extends LambdaRequest<PublishVersion> {
    private final String functionName;
    /**
     * Per-instance mapper: unknown response fields are ignored instead of failing.
     * Case-insensitive matching lets JSON keys such as FunctionArn fill the record component
     * functionArn.
     */
    private final ObjectMapper objectMapperIgnoreUnknown = new ObjectMapper()
            .configure(DeserializationFeature.FAIL_ON_UNKNOWN_PROPERTIES, false)
            .configure(MapperFeature.ACCEPT_CASE_INSENSITIVE_PROPERTIES, true);

    public PublishVersion(@Nullable Signer signer, @NotNull String functionName) {
        super(signer);
        this.functionName = functionName;
    }

    public PublishVersion setCodeSha256(String codeHash) {
        setJsonParam("CodeSha256", codeHash);
        return this;
    }

    public PublishVersion setDescription(String description) {
        setJsonParam("Description", description);
        return this;
    }

    public PublishVersion setRevisionId(String revisionId) {
        setJsonParam("RevisionId", revisionId);
        return this;
    }

    /**
     * The response of a PublishVersion call
     */
    public static record PublishVersionResult(
            String[] architectures,
            String codeSha256,
            int codeSize,
            String description,
            String functionArn,
            String functionName,
            String handler,
            String kmsKeyArn,
            Date lastModified,
            String lastUpdateState,
            String lastUpdateStatusReason,
            String lastUpdateStatusReasonCode,
            String masterArn,
            int memorySize,
            String packageType,
            String revisionId,
            String role,
            String runtime,
            String signingJobArn,
            String signingProfileVersionArn,
            SnapStart snapStart,
            String state,
            String stateReason,
            String stateReasonCode,
            int timeout,
            String version
    ) {
        /**
         * Nested shape for the SnapStart object of the response, filled by the same lenient
         * mapper.
         */
        record SnapStart(
                String applyOn,
                String optimizationStatus) {}
    }

    /**
     * Parses the response into a PublishVersionResult, ignoring unknown properties
     * and matching property names case-insensitively
     */
    @Override
    public PublishVersionResult call() throws IOException {
        AwsResult awsResult = sendAndValidate();
        // The body is read through the stream rather than getResponseAsString; try-with-resources
        // closes the stream once the text is read, and also when reading fails.
        try(InputStream responseStream = awsResult.getResponseStream()) {
            String responseString = IOUtils.inputStreamAsString(responseStream);
            // Numeric components missing from the reply become 0, and other missing components
            // become null.
            return objectMapperIgnoreUnknown.readValue(responseString, PublishVersionResult.class);
        }
    }

    @Override
    protected AwsResult _send(@Nullable String nextToken) throws IOException {
        // POST with no explicit payload or content type, unlike InvokeRequest, which passes body
        // bytes.
        return defaultSend(getEndpointUrl(), 60000, "lambda", "POST", ResponseStyle.json,
                ResponseStyle.json, null, null);
    }

    @Override
    protected URL getEndpointUrl() {
        try {
            // The function name is URL-encoded into the path template, and the URL is rebuilt from
            // getRegion() on every call.
            return new URL("https", "lambda." + getRegion().code + ".amazonaws.com", IOUtils.urlEncoded("/2015-03-31/functions/%s/versions", functionName));
        } catch (MalformedURLException e) {
            throw new RuntimeException(e);
        }
    }
}
