package com.nortetix.exception;

/**
 * The user canceled the work.
 */
public class UserCanceledException extends CanceledException {
    public UserCanceledException(String message, Throwable cause) {
        super(message, cause);
    }
}
