/*
 * Signals missing OAuth credentials and passes only a message to the base class.
 */
package com.nortetix.oauth;

/**
 * OAuth credentials are missing.
 */
public class MissingCredentialsException extends OAuthLoginException {
    public MissingCredentialsException(final String message) {
        super(message);
    }
}
