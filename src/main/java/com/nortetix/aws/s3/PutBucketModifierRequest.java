/*
 * Replaces one bucket sub-resource: getUrl adds the sub-resource name to the bucket address as a
 * bare query string, and _send PUTs the document there as UTF-8 bytes with no content type.
 */
package com.nortetix.aws.s3;

import com.nortetix.aws.AwsResult;
import com.nortetix.aws.Signer;

import java.io.IOException;
import java.net.MalformedURLException;
import java.net.URL;
import java.nio.charset.StandardCharsets;

import org.jetbrains.annotations.Nullable;

/**
 * Sets one sub-resource of a bucket, such as its policy or publicAccessBlock, to the given
 * document.
 */
public class PutBucketModifierRequest extends S3Request<PutBucketModifierRequest> {
    private final String modifier;
    private final String document;

    public PutBucketModifierRequest(Signer signer, boolean ssl, String bucketName, String modifier, String document) {
        super(signer, ssl, bucketName);
        this.modifier = modifier;
        this.document = document;
    }

    public void call() throws IOException {
        sendWithRetry().validate();
    }

    @Override
    protected URL getUrl() throws MalformedURLException {
        return new URL(super.getUrl() + "?" + modifier);
    }

    @Override
    protected AwsResult _send(@Nullable String nextToken) throws IOException {
        return send("PUT", document.getBytes(StandardCharsets.UTF_8), null);
    }
}
