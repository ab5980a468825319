package com.nortetix.aws.iam;

import com.nortetix.aws.Signer;
import com.nortetix.aws.exception.EntityAlreadyExistsException;

import java.io.IOException;

import org.jetbrains.annotations.Nullable;

/**
 * Creates a role. Without an assume-role policy, the role is one that EC2 instances can take on.
 */
public class CreateRoleRequest extends IamRequest<CreateRoleRequest> {
    private static final String EC2_TRUST_POLICY = "{\"Version\":\"2012-10-17\",\"Statement\":[{\"Effect\":\"Allow\","
        + "\"Principal\":{\"Service\":\"ec2.amazonaws.com\"},\"Action\":\"sts:AssumeRole\"}]}";

    public CreateRoleRequest(Signer signer, String roleName, @Nullable String assumeRolePolicyDocument) {
        super(signer, "CreateRole");
        param("RoleName", roleName);
        param("AssumeRolePolicyDocument", assumeRolePolicyDocument == null ? EC2_TRUST_POLICY : assumeRolePolicyDocument);
    }

    public void call() throws IOException, EntityAlreadyExistsException {
        sendForResult("CreateRoleResult");
    }
}
