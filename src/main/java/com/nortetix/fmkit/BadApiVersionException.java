package com.nortetix.fmkit;

/**
 * The parent speaks a version of the pipe protocol that this child does not.
 */
public class BadApiVersionException extends Exception {
    public BadApiVersionException(String message) {
        super(message);
    }
}
