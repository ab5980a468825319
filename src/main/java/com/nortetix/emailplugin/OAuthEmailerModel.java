/*
 * Variant of EmailerModel for token-based login. Before each connection it turns off the legacy
 * login setting and turns on STARTTLS, then delegates to the parent. SMTP connections also turn
 * two known authentication-failure replies into a FeedbackException with guidance for the user.
 */
package com.nortetix.emailplugin;

import com.nortetix.core.FeedbackException;

import javax.mail.AuthenticationFailedException;
import javax.mail.MessagingException;

import org.jetbrains.annotations.Nullable;

public class OAuthEmailerModel extends EmailerModel{

    @Override
    public synchronized void connectSMTP(String smtpHost, String username, String accessToken, boolean ssl, @Nullable Integer timeout, boolean forceTrust, boolean enableLegacyLogin, String heloLocalhost) throws MessagingException, FeedbackException {
        // Both settings are applied before the parent's connect runs.
        setLegacyLoginEnabled(false);
        setStartTLS(true);
        try {
            super.connectSMTP(smtpHost, username, accessToken, ssl, timeout, forceTrust, enableLegacyLogin, heloLocalhost);
        } catch (AuthenticationFailedException e) {
            // Matches either the 535 5.7.3 reply text or the message that SMTP client
            // authentication is disabled; a null message skips the check.
            if (e.getMessage() != null && (e.getMessage().contains("535 5.7.3 Authentication unsuccessful") || e.getMessage().contains("SmtpClientAuthentication is disabled"))) {
                throw new FeedbackException("Authentication failed. This may be due to SMTP Authentication being disabled for your Microsoft Account. Please refer to the vendor documentation found at https://docs.vendor.example/products/Email/Email#office365-authentication-unsuccessful", e);
            }

            // Any other authentication failure propagates unchanged, and other MessagingExceptions
            // are not caught here.
            throw e;
        }
    }

    @Override
    public synchronized void connectInbound(String mailServer, String username, String password, String protocol, boolean forceTrust, boolean enableLegacyLogin) throws MessagingException, FeedbackException {
        // Same two settings as for SMTP, applied before the inbound connection is made.
        setLegacyLoginEnabled(false);
        setStartTLS(true);
        super.connectInbound(mailServer, username, password, protocol, forceTrust, enableLegacyLogin);
    }
}
