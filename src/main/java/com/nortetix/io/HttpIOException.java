package com.nortetix.io;

import java.io.IOException;

/**
 * An HTTP request failed with the given response code.
 */
public class HttpIOException extends IOException {
    private final int responseCode;

    public HttpIOException(String message, int responseCode, Throwable cause) {
        super(message, cause);
        this.responseCode = responseCode;
    }

    public int getResponseCode() {
        return responseCode;
    }
}
