package com.nortetix.aws.iam;

import com.nortetix.aws.AwsRequest;
import com.nortetix.aws.AwsResult;
import com.nortetix.aws.ResponseStyle;
import com.nortetix.aws.Signer;

import java.io.IOException;
import java.net.URL;

import org.jetbrains.annotations.Nullable;

/**
 * Base for Identity and Access Management calls; IAM is global and signed for us-east-1.
 */
abstract class IamRequest<T> extends AwsRequest<T> {
    IamRequest(Signer signer, String action) {
        super(signer);
        setPostParam("Action", action);
        setPostParam("Version", "2010-05-08");
    }

    void param(String key, @Nullable String value) {
        setPostParam(key, value);
    }

    @Override
    protected AwsResult _send(@Nullable String nextToken) throws IOException {
        return defaultSend(new URL("https://iam.amazonaws.com/"), "iam", ResponseStyle.xml, ResponseStyle.xml,
            "application/x-www-form-urlencoded; charset=utf-8");
    }
}
