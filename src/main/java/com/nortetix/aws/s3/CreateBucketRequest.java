/*
 * Creates an S3 bucket with one PUT to the bucket's path-style address, with no body and no
 * content type; call sends it with retries and lets validate turn an error answer into an
 * exception.
 */
package com.nortetix.aws.s3;

import com.nortetix.aws.AwsResult;
import com.nortetix.aws.Signer;
import com.nortetix.aws.exception.BucketAlreadyOwnedByYouException;

import java.io.IOException;

import org.jetbrains.annotations.Nullable;

/**
 * Creates a bucket in the signer's region (us-east-1 unless set).
 */
public class CreateBucketRequest extends S3Request<CreateBucketRequest> {
    /**
     * Takes ssl after the bucket name, the reverse of the S3Request constructor's order.
     */
    public CreateBucketRequest(Signer signer, String bucketName, boolean ssl) {
        super(signer, ssl, bucketName);
    }

    public void call() throws IOException, BucketAlreadyOwnedByYouException {
        sendWithRetry().validate();
    }

    @Override
    protected AwsResult _send(@Nullable String nextToken) throws IOException {
        return send("PUT", null, null);
    }
}
