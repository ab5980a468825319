package com.nortetix.aws.ses;

import com.nortetix.aws.Signer;

import java.io.IOException;

/**
 * Asks SES to send a confirmation e-mail to the address.
 */
public class VerifyEmailIdentity extends SesRequest<VerifyEmailIdentity> {
    public VerifyEmailIdentity(Signer signer, String emailAddress) {
        super(signer, "VerifyEmailIdentity");
        param("EmailAddress", emailAddress);
    }

    public void call() throws IOException {
        sendForResult("VerifyEmailIdentityResponse");
    }
}
