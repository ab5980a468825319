/*
 * Describes a Lambda VPC setting as an ID plus subnet and security group lists, which Jackson
 * serializes under capitalized property names.
 */
package com.nortetix.aws.lambda.types;

import com.fasterxml.jackson.annotation.JsonProperty;

import java.util.ArrayList;
import java.util.List;

public class Vpc {

    private final String VpcId;
    private final List<String> SubnetIds = new ArrayList<>();
    private final List<String> SecurityGroupIds = new ArrayList<>();

    public Vpc(String vpcId) {
        VpcId = vpcId;
    }

    @JsonProperty("VpcId")
    public String getVpcId() {
        return VpcId;
    }

    /**
     * Returns the field itself, so callers add subnet IDs through it.
     */
    @JsonProperty("SubnetIds")
    public List<String> getSubnetIds() {
        return SubnetIds;
    }

    @JsonProperty("SecurityGroupIds")
    public List<String> getSecurityGroupIds() {
        return SecurityGroupIds;
    }
}
