/*
 * Base checked exception for OAuth login failures, built empty, from a message, or wrapping an
 * IOException.
 */
package com.nortetix.oauth;

import java.io.IOException;

public class OAuthLoginException extends Exception {
    public OAuthLoginException() {

    }

    public OAuthLoginException(final String message) {
        super(message);
    }

    public OAuthLoginException(final IOException e) {
        super(e);
    }
}
