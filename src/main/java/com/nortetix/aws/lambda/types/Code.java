/*
 * Holds the location of a Lambda function's code package, with getters that Jackson serializes
 * under the capitalized names S3Bucket, S3Key, S3ObjectVersion and ZipFile.
 */
package com.nortetix.aws.lambda.types;

import com.fasterxml.jackson.annotation.JsonProperty;

import java.io.InputStream;

public class Code {

    private final String S3Bucket;
    private final String S3Key;
    private final String S3ObjectVersion;
    private final InputStream ZipFile;

    public Code(InputStream zipFile) {
        throw new AbstractMethodError("Uploading from an InputStream has not been implemented yet. Use the other constructor that takes S3 parameters.");
    }

    /**
     * Points at an object already stored in S3; ZipFile is set to null, so getZipFile returns null
     * for instances built here.
     */
    public Code(String s3bucket, String s3key, String s3ObjectVersion) {
        ZipFile = null;
        S3Bucket = s3bucket;
        S3Key = s3key;
        S3ObjectVersion = s3ObjectVersion;
    }

    @JsonProperty("S3Bucket")
    public String getS3Bucket() {
        return S3Bucket;
    }

    @JsonProperty("S3Key")
    public String getS3Key() {
        return S3Key;
    }

    @JsonProperty("S3ObjectVersion")
    public String getS3ObjectVersion() {
        return S3ObjectVersion;
    }

    @JsonProperty("ZipFile")
    public InputStream getZipFile() {
        return ZipFile;
    }
}
