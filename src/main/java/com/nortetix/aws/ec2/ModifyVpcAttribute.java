/*
 * Builds an EC2 ModifyVpcAttribute query for one VPC that changes only one attribute per request.
 * Each setter refuses to run once the other attribute is set, and call() sends with retry and
 * validates the result.
 */
package com.nortetix.aws.ec2;

import com.nortetix.aws.Signer;

import java.io.IOException;

import org.jetbrains.annotations.NotNull;

public class ModifyVpcAttribute extends EC2Request<ModifyVpcAttribute> {
// Constructors ***********************************************************************************************************************

    public ModifyVpcAttribute(Signer signer, @NotNull String vpcId) {
        super(signer);
        setQueryParam("Action", "ModifyVpcAttribute");
        setQueryParam("VpcId", vpcId);
    }

// Builder ****************************************************************************************************************************

    public ModifyVpcAttribute setEnableDnsHostnames(boolean enableDnsHostnames) {
        // Only the other attribute's key is checked, so calling the same setter twice is allowed.
        // For example, setEnableDnsSupport(true) followed by setEnableDnsHostnames(false) throws
        // here.
        if (getParam("EnableDnsSupport.Value")!=null)
            throw new IllegalStateException("You cannot set multiple attributes in a single call.");

        // String.valueOf turns the flag into the text true or false.
        setQueryParam("EnableDnsHostnames.Value", String.valueOf(enableDnsHostnames));
        return this;
    }

    public ModifyVpcAttribute setEnableDnsSupport(boolean enableDnsSupport) {
        if (getParam("EnableDnsHostnames.Value")!=null)
            throw new IllegalStateException("You cannot set multiple attributes in a single call.");

        setQueryParam("EnableDnsSupport.Value", String.valueOf(enableDnsSupport));
        return this;
    }

    // API ********************************************************************************************************************************

    public void call() throws IOException {
        sendWithRetry().validate();
    }
}
