/*
 * Abstract hooks a subclass supplies: loading and saving the TokenStore, and opening a URL.
 */
package com.nortetix.oauth;

import java.io.IOException;
import java.net.URL;

public abstract class OAuthApplicationHandler {
    protected abstract TokenStore getPreviousTokenStore() throws IOException;
    protected abstract void storeTokenStore(final TokenStore tokenStore);
    protected abstract void launchBrowser(final URL url);
}
