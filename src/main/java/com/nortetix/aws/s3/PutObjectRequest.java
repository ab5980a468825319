/*
 * Uploads an object by reading its whole content into memory at construction, then PUTting those
 * bytes to the object's address with retries. User metadata becomes request headers in the
 * constructor, while content type and timing logs are set by chained setters before call.
 */
package com.nortetix.aws.s3;

import com.nortetix.aws.AwsResult;
import com.nortetix.aws.Signer;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Map;
import java.util.logging.Logger;

import org.jetbrains.annotations.Nullable;

/**
 * Uploads an object from a stream of known length or from a file, with optional user metadata
 * (sent as x-amz-meta- headers).
 */
public class PutObjectRequest extends S3ObjectRequest<PutObjectRequest> {
    private static final Logger log = Logger.getLogger(PutObjectRequest.class.getName());

    private final byte[] content;
    private @Nullable String contentType;
    private boolean progressBarEnabled;

    public PutObjectRequest(Signer signer, boolean ssl, String bucketName, String key, InputStream stream, long length,
                            @Nullable Map<String, String> userMetadata) throws IOException {
        super(signer, ssl, bucketName, key);
        // readNBytes stops at the end of the stream, so a short stream yields fewer bytes; the
        // check below turns that into an IOException instead of uploading a truncated object.
        content = stream.readNBytes((int) length);
        if (content.length != length) {
            throw new IOException("The stream ended after " + content.length + " of " + length + " bytes");
        }
        if (userMetadata != null) {
            // Each entry becomes one header; for example, owner=ops gives the header
            // x-amz-meta-owner: ops.
            userMetadata.forEach((name, value) -> setRequestProperty("x-amz-meta-" + name, value));
        }
    }

    public PutObjectRequest(Signer signer, boolean ssl, String bucketName, String key, File file,
                            @Nullable Map<String, String> userMetadata) throws IOException {
        // Uses the file's length at this moment; if the file is shorter when read, the constructor
        // above throws.
        this(signer, ssl, bucketName, key, new FileInputStream(file), file.length(), userMetadata);
    }

    public PutObjectRequest setContentType(@Nullable String contentType) {
        this.contentType = contentType;
        return this;
    }

    /**
     * Logs the size and duration of the upload.
     */
    public PutObjectRequest setProgressBarEnabled(boolean progressBarEnabled) {
        this.progressBarEnabled = progressBarEnabled;
        return this;
    }

    public S3ObjectResult call() throws IOException {
        // Timing spans the whole of sendWithRetry, so the logged duration includes any retries.
        long start = System.currentTimeMillis();
        AwsResult result = sendWithRetry();
        result.validate();
        if (progressBarEnabled) {
            log.info("Uploaded " + content.length + " bytes to " + getUrl() + " in " + (System.currentTimeMillis() - start) + " ms");
        }
        // didWrite is always true here, because a failed upload throws in validate before this
        // point.
        return new S3ObjectResult(getUrl(), true);
    }

    @Override
    protected AwsResult _send(@Nullable String nextToken) throws IOException {
        // When no type has been set, the body is sent as application/octet-stream.
        return send("PUT", content, contentType == null ? "application/octet-stream" : contentType);
    }
}
