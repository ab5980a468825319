package com.nortetix.core;

/**
 * An error whose message is meant for the user: the plug-in shows it as it is.
 */
public class FeedbackException extends RuntimeException {
    public FeedbackException(String message) {
        super(message);
    }

    public FeedbackException(Throwable cause) {
        super(cause.getMessage(), cause);
    }

    public FeedbackException(String message, Throwable cause) {
        super(message, cause);
    }
}
