/*
 * Deletes one object with a DELETE, carrying no body, to the object's address, sent with retries;
 * call returns nothing and reports failure only through the exceptions thrown by sending or
 * validate.
 */
package com.nortetix.aws.s3;

import com.nortetix.aws.AwsResult;
import com.nortetix.aws.Signer;

import java.io.IOException;

import org.jetbrains.annotations.Nullable;

public class DeleteObjectRequest extends S3ObjectRequest<DeleteObjectRequest> {
    public DeleteObjectRequest(Signer signer, boolean ssl, String bucketName, String key) {
        super(signer, ssl, bucketName, key);
    }

    public void call() throws IOException {
        sendWithRetry().validate();
    }

    @Override
    protected AwsResult _send(@Nullable String nextToken) throws IOException {
        return send("DELETE", null, null);
    }
}
