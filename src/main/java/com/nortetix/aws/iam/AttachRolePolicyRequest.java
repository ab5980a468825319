package com.nortetix.aws.iam;

import com.nortetix.aws.Signer;

import java.io.IOException;

public class AttachRolePolicyRequest extends IamRequest<AttachRolePolicyRequest> {
    public AttachRolePolicyRequest(Signer signer, String roleName, String policyArn) {
        super(signer, "AttachRolePolicy");
        param("RoleName", roleName);
        param("PolicyArn", policyArn);
    }

    public void call() throws IOException {
        sendForResult("AttachRolePolicyResponse");
    }
}
