/*
 * Creates an EC2 security group with a name and description, optionally inside a VPC, and returns
 * the new group's ID.
 */
package com.nortetix.aws.ec2;

import com.nortetix.aws.AwsResult;
import com.nortetix.aws.Signer;
import com.nortetix.xml.DomUtils;

import java.io.IOException;

import org.jetbrains.annotations.NotNull;

public class CreateSecurityGroup extends EC2Request<CreateSecurityGroup> {

    public CreateSecurityGroup(Signer signer, @NotNull String groupName, @NotNull String groupDescription) {
        super(signer);
        setQueryParam("Action", "CreateSecurityGroup");
        setQueryParam("GroupName", groupName);
        setQueryParam("GroupDescription", groupDescription);
    }

    /**
     * [EC2-VPC] The ID of the VPC.
     */
    public CreateSecurityGroup setVpcId(String vpcId) {
        // When this setter is not called, no VpcId parameter is sent.
        setQueryParam("VpcId", vpcId);
        return this;
    }

    /**
     * Returns the new security group ID.
     */
    public String call() throws IOException {
        AwsResult awsResult = sendWithRetry();
        awsResult.validate();

        // The ID is read from the groupId child of the response's root element; nothing else in
        // the response is used.
        return DomUtils.getChildText(awsResult.getDocument().getDocumentElement(), "groupId");
    }
}
