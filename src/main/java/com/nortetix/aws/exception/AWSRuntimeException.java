package com.nortetix.aws.exception;

import org.jetbrains.annotations.Nullable;
import org.w3c.dom.Element;

/**
 * An error answer from AWS: its error code, message and HTTP status, the parsed error document
 * when the answer was XML, and whether sending the request again may succeed.
 */
public class AWSRuntimeException extends RuntimeException {
    private final @Nullable String code;
    private final int httpStatusCode;
    private final @Nullable Element parsedXml;
    private final boolean retry;

    public AWSRuntimeException(@Nullable String code, String message, int httpStatusCode, @Nullable Element parsedXml,
                               boolean retry) {
        super(code == null ? message : code + ": " + message);
        this.code = code;
        this.httpStatusCode = httpStatusCode;
        this.parsedXml = parsedXml;
        this.retry = retry;
    }

    public AWSRuntimeException(String message) {
        this(null, message, 0, null, false);
    }

    /**
     * Takes code, message, status and document from another exception, for the subclasses that
     * give an error code its own type.
     */
    protected AWSRuntimeException(AWSRuntimeException e) {
        this(e.code, e.getAwsMessage(), e.httpStatusCode, e.parsedXml, e.retry);
    }

    private String getAwsMessage() {
        String message = getMessage();
        return code == null ? message : message.substring(code.length() + 2);
    }

    public @Nullable String getCode() {
        return code;
    }

    public int getHttpStatusCode() {
        return httpStatusCode;
    }

    public @Nullable Element getParsedXml() {
        return parsedXml;
    }

    public boolean isRetry() {
        return retry;
    }
}
