package com.nortetix.aws.sqs;

import com.nortetix.aws.AwsRequest;
import com.nortetix.aws.AwsResult;
import com.nortetix.aws.ResponseStyle;
import com.nortetix.aws.Signer;

import java.io.IOException;
import java.net.URL;

import org.jetbrains.annotations.Nullable;

/**
 * Base for Simple Queue Service calls (query API). Calls on a queue go to the queue's URL; the
 * others go to the service's own address.
 */
public abstract class SQSRequest extends AwsRequest<SQSRequest> {
    private final boolean encrypt;
    private final @Nullable String queueUrl;

    public SQSRequest(Signer signer, boolean encrypt, @Nullable String queueUrl) {
        super(signer);
        this.encrypt = encrypt;
        this.queueUrl = queueUrl;
        setQueryParam("Version", "2012-11-05");
    }

    @Override
    protected AwsResult _send(@Nullable String nextToken) throws IOException {
        URL url = queueUrl != null ? new URL(queueUrl)
            : new URL(encrypt ? "https" : "http", "sqs." + getRegion().code + ".amazonaws.com", "/");
        return defaultSend(url, "sqs", ResponseStyle.xml, ResponseStyle.xml, "application/x-www-form-urlencoded");
    }
}
