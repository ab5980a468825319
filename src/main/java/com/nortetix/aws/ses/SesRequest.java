/*
 * Gives each SES call its Action and API version as POST parameters and sends every call over
 * HTTPS to the region's email endpoint, form-encoded in UTF-8, expecting XML back.
 */
package com.nortetix.aws.ses;

import com.nortetix.aws.AwsRequest;
import com.nortetix.aws.AwsResult;
import com.nortetix.aws.ResponseStyle;
import com.nortetix.aws.Signer;

import java.io.IOException;
import java.net.URL;

import org.jetbrains.annotations.Nullable;

/**
 * Base for Simple Email Service calls (query API, version 2010-12-01).
 */
abstract class SesRequest<T> extends AwsRequest<T> {
    SesRequest(Signer signer, String action) {
        super(signer);
        // Setting both here means every subclass sends them without repeating them.
        setPostParam("Action", action);
        setPostParam("Version", "2010-12-01");
    }

    void param(String key, String value) {
        setPostParam(key, value);
    }

    @Override
    protected AwsResult _send(@Nullable String nextToken) throws IOException {
        // The scheme is always https here, and nextToken is not used, so no paging token is sent.
        return defaultSend(new URL("https://email." + getRegion().code + ".amazonaws.com/"), "ses", ResponseStyle.xml,
            ResponseStyle.xml, "application/x-www-form-urlencoded; charset=utf-8");
    }
}
