/*
 * Turns DKIM signing on or off for an SES identity; the flag travels as the text true or false,
 * and call sends the request and discards the result.
 */
package com.nortetix.aws.ses;

import com.nortetix.aws.Signer;
import com.nortetix.aws.exception.InvalidParameterValueException;

import java.io.IOException;

public class SetIdentityDkimEnabled extends SesRequest<SetIdentityDkimEnabled> {
    public SetIdentityDkimEnabled(Signer signer, String identity, boolean dkimEnabled) {
        super(signer, "SetIdentityDkimEnabled");
        param("Identity", identity);
        param("DkimEnabled", String.valueOf(dkimEnabled));
    }

    public void call() throws IOException, InvalidParameterValueException {
        sendForResult("SetIdentityDkimEnabledResponse");
    }
}
