/*
 * Fetches the account's SES sending quota and wraps the GetSendQuotaResult element in a SendQuota
 * for reading.
 */
package com.nortetix.aws.ses;

import com.nortetix.aws.Signer;

import java.io.IOException;

public class GetSendQuota extends SesRequest<GetSendQuota> {
    public GetSendQuota(Signer signer) {
        super(signer, "GetSendQuota");
    }

    public SendQuota call() throws IOException {
        return new SendQuota(sendForResult("GetSendQuotaResult"));
    }
}
