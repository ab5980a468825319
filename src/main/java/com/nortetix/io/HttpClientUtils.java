package com.nortetix.io;

import java.io.IOException;
import java.net.http.HttpResponse;

import org.jetbrains.annotations.Nullable;

public class HttpClientUtils {

    /**
     * The body of the answer, when its status is one of the expected ones and (if a content type
     * is expected) its content type starts with that one; else an HttpIOException.
     */
    public static String validateResponse(HttpResponse<String> response, @Nullable String expectedContentType,
                                          int... expectedStatusCodes) throws HttpIOException {
        boolean statusOk = false;
        for (int code : expectedStatusCodes) {
            statusOk |= response.statusCode() == code;
        }
        if (!statusOk) {
            throw new HttpIOException("Unexpected HTTP status " + response.statusCode() + " from " + response.uri() + ": "
                + response.body(), response.statusCode(), null);
        }
        String contentType = response.headers().firstValue("Content-Type").orElse("");
        if (expectedContentType != null && response.statusCode() != 204 && !contentType.startsWith(expectedContentType)) {
            throw new HttpIOException("Expected " + expectedContentType + " from " + response.uri() + " but got '"
                + contentType + "'", response.statusCode(), null);
        }
        return response.body();
    }
}
