package com.nortetix.aws.s3;

import java.net.URL;

/**
 * What a write of an object gave: the object's address and whether it was written.
 */
public class S3ObjectResult {
    private final URL url;
    private final boolean didWrite;

    S3ObjectResult(URL url, boolean didWrite) {
        this.url = url;
        this.didWrite = didWrite;
    }

    /**
     * The path-style address of the object, with the bucket as the first part of the path.
     */
    public URL getURL() {
        return url;
    }

    public boolean didWrite() {
        return didWrite;
    }
}
