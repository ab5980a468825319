package com.nortetix.exception;

/**
 * The work was canceled before it finished.
 */
public class CanceledException extends Exception {
    public CanceledException(String message, Throwable cause) {
        super(message, cause);
    }
}
