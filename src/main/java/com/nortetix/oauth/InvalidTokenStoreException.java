/*
 * Signals stored tokens that can't be used, and carries the login URL to send the user to.
 */
package com.nortetix.oauth;

import java.net.URI;
import java.net.URISyntaxException;
import java.net.URL;

import org.jetbrains.annotations.NotNull;

/**
 * Invalid tokens stored. User should be prompted to
 * login again.
 */
public class InvalidTokenStoreException extends OAuthLoginException {
    private final URL loginUrl;
    public InvalidTokenStoreException(final @NotNull URL loginUrl) {
        this.loginUrl = loginUrl;
    }

    public URL getLoginUrl() {
        return loginUrl;
    }

    /**
     * Converts the URL on every call, and rethrows a URISyntaxException unchecked, wrapped in a
     * RuntimeException.
     */
    public URI getLoginUri() {
        try {
            return loginUrl.toURI();
        } catch (URISyntaxException e) {
            throw new RuntimeException(e);
        }
    }
}
