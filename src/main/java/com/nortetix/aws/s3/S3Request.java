package com.nortetix.aws.s3;

import com.nortetix.aws.AwsRequest;
import com.nortetix.aws.AwsResult;
import com.nortetix.aws.Region;
import com.nortetix.aws.ResponseStyle;
import com.nortetix.aws.Signer;

import java.io.IOException;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.Date;

import org.jetbrains.annotations.Nullable;

/**
 * Base for S3 calls on a bucket. Addresses are path style (https://s3.amazonaws.com/bucket/key),
 * which also works for bucket names with dots.
 */
public abstract class S3Request<T> extends AwsRequest<T> {
    private final boolean ssl;
    private final String bucketName;

    public S3Request(Signer signer, boolean ssl, String bucketName) {
        super(signer);
        this.ssl = ssl;
        this.bucketName = bucketName;
    }

    public String getBucketName() {
        return bucketName;
    }

    public boolean isSsl() {
        return ssl;
    }

    public boolean isVirtualStyle() {
        return false;
    }

    public String getHost() {
        return getRegion() == Region.usEast1 ? "s3.amazonaws.com" : "s3." + getRegion().code + ".amazonaws.com";
    }

    /**
     * The address of the bucket, or of the object for object requests.
     */
    protected URL getUrl() throws MalformedURLException {
        return new URL(ssl ? "https" : "http", getHost(), "/" + bucketName);
    }

    /**
     * Sends the request with the given method and body.
     */
    protected AwsResult send(String method, byte @Nullable [] payload, @Nullable String contentType) throws IOException {
        return defaultSend(getUrl(), -1, "s3", method, ResponseStyle.xml, ResponseStyle.xml, payload, contentType);
    }

    /**
     * The signature of a query-string authenticated GET of the path until the expiration date
     * (Signature Version 2).
     */
    protected String generateS3Signature(@Nullable String contentMd5, String path, Date expirationDate) {
        String stringToSign = "GET\n" + (contentMd5 == null ? "" : contentMd5) + "\n\n" + expirationDate.getTime() / 1000
            + "\n" + path;
        return getSigner().signWithSecretKey("HmacSHA1", stringToSign);
    }
}
