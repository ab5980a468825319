/*
 * Base for Lambda requests that set function configuration. Setters validate their input, store
 * values as JSON params and return this under a caller-chosen type. VPC data is kept in the vpc
 * field and copied to VpcConfig only when _send runs, after checking that both subnets and
 * security groups were added.
 */
package com.nortetix.aws.lambda;

import com.nortetix.aws.AwsResult;
import com.nortetix.aws.Signer;
import com.nortetix.aws.lambda.types.Vpc;

import java.io.IOException;
import java.util.HashMap;
import java.util.Map;
import java.util.Optional;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public abstract class LambdaConfigurationRequest extends LambdaRequest<LambdaConfigurationRequest> {
    /**
     * Null until setVpc is called; addVpcSubnet and addVpcSecurityGroup both require it.
     */
    protected Vpc vpc = null;

    public LambdaConfigurationRequest(@Nullable Signer signer) {
        super(signer);
    }

    @SuppressWarnings("unchecked")
    public <T extends LambdaConfigurationRequest> T setDescription(String description) {
        if (description != null && description.length() > 256)
            throw new IllegalArgumentException("Length of description is limited to 256 characters");
        setJsonParam("Description", description);
        return (T)this;
    }

    @SuppressWarnings("unchecked")
    public <T extends LambdaConfigurationRequest> T setMemorySize(int sizeInMegabytes) {
        // Only the remainder is checked: 128 passes, 100 fails with remainder 36, and 0 or -64
        // also pass.
        if(sizeInMegabytes % 64 != 0) {
            throw new IllegalArgumentException("sizeInMegabytes must be a multiple of 64. Illegal value: " + sizeInMegabytes);
        }
        setJsonParam("MemorySize", sizeInMegabytes);
        return (T)this;
    }

    @SuppressWarnings("unchecked")
    public <T extends LambdaConfigurationRequest> T setTimeoutSeconds(int timeoutSeconds) {
        // Only a lower bound is enforced here; 0 and negative values are rejected.
        if(timeoutSeconds < 1) {
            throw new IllegalArgumentException("TimeoutSeconds must be at least 1");
        }
        setJsonParam("Timeout", timeoutSeconds);
        return (T)this;
    }

    @SuppressWarnings("unchecked")
    public <T extends LambdaConfigurationRequest> T setEnvironmentVariable(@NotNull String key, @NotNull String value) {
        // Merges into any existing Environment map, and the Variables map is created on first use.
        // Setting A then B yields Variables {A, B}, and a repeated key overwrites the earlier
        // value.
        Map<String, Object> environment = Optional.ofNullable(
                (Map<String, Object>)getJsonParam("Environment"))
                .orElse(new HashMap<>());
        Map<String, String> variables = (Map<String, String>) environment.computeIfAbsent("Variables", k -> new HashMap<>());
        variables.put(key, value);
        setJsonParam("Environment", environment);
        return (T)this;
    }

    @SuppressWarnings("unchecked")
    public <T extends LambdaConfigurationRequest> T setVpc(String vpcId) {
        // Replaces any earlier vpc, discarding the subnets and security groups already added to
        // it.
        this.vpc = new Vpc(vpcId);
        return (T)this;
    }

    @SuppressWarnings("unchecked")
    public <T extends LambdaConfigurationRequest> T addVpcSubnet(String subnetId) {
        if(vpc == null) {
            throw new IllegalStateException("You must call setVpc before this function");
        }
        vpc.getSubnetIds().add(subnetId);
        return (T)this;
    }

    @SuppressWarnings("unchecked")
    public <T extends LambdaConfigurationRequest> T addVpcSecurityGroup(String securityGroupId) {
        if(vpc == null) {
            throw new IllegalStateException("You must call setVpc before this function");
        }
        vpc.getSecurityGroupIds().add(securityGroupId);
        return (T)this;
    }

    @Override
    protected AwsResult _send(@Nullable String nextToken) throws IOException {
        if(vpc != null) {
            if(vpc.getSubnetIds().size() == 0 || vpc.getSecurityGroupIds().size() == 0) {
                throw new IllegalStateException("If a subnet or security group ID is specified, you must specify one or more values for both items");
            }
            // Written at send time, after the check above, so the request carries VpcConfig only
            // when both lists are non-empty.
            setJsonParam("VpcConfig", vpc);
        }

        return super._send(nextToken);
    }
}
