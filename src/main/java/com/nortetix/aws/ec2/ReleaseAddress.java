/*
 * Builds and sends an EC2 ReleaseAddress query for one address, identifying it by allocation id or
 * by public IP.
 */
package com.nortetix.aws.ec2;

import com.nortetix.aws.Signer;

import java.io.IOException;

public class ReleaseAddress extends EC2Request<ReleaseAddress> {
    public ReleaseAddress(Signer signer, boolean vpc, String addressIdentifier) {
        super(signer);
        setQueryParam("Action", "ReleaseAddress");
        // When vpc is true the identifier is sent as AllocationId; when false it is sent as
        // PublicIp.
        setQueryParam((vpc?"AllocationId":"PublicIp"), addressIdentifier);
    }

    public void call() throws IOException {
        sendWithRetry().validate();
    }
}
