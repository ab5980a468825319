/*
 * Builds and sends an EC2 ModifyInstanceMetadataOptions query for one instance. The constructor
 * fixes the action and the instance id, the optional setters add fields, and call() sends the
 * request with retry and validates the response.
 */
package com.nortetix.aws.ec2;

import com.nortetix.aws.Signer;

import java.io.IOException;

import org.jetbrains.annotations.NotNull;

public class ModifyInstanceMetadataOptions extends EC2Request<ModifyInstanceMetadataOptions> {

    // Constructors ***********************************************************************************************************************

    public ModifyInstanceMetadataOptions(Signer signer, @NotNull String instanceId) {
        super(signer);
        setQueryParam("Action", "ModifyInstanceMetadataOptions");
        setQueryParam("InstanceId", instanceId);
    }

    // Builder ****************************************************************************************************************************

    public ModifyInstanceMetadataOptions setInstanceMetadataTags(String instanceMetadataTags) {
        // The value is forwarded as given, with no check against the values EC2 accepts. The
        // setters return this so they can be chained before call().
        setQueryParam("InstanceMetadataTags", instanceMetadataTags);
        return this;
    }

    public ModifyInstanceMetadataOptions setHttpTokens(String httpTokens) {
        setQueryParam("HttpTokens", httpTokens);
        return this;
    }

    // API ********************************************************************************************************************************

    public void call() throws IOException {
        sendWithRetry().validate();
    }
}
