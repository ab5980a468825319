package com.nortetix.aws.iam;

import com.nortetix.aws.Signer;

import java.io.IOException;

public class AddRoleToInstanceProfile extends IamRequest<AddRoleToInstanceProfile> {
    public AddRoleToInstanceProfile(Signer signer, String roleName, String instanceProfileName) {
        super(signer, "AddRoleToInstanceProfile");
        param("RoleName", roleName);
        param("InstanceProfileName", instanceProfileName);
    }

    public void call() throws IOException {
        sendForResult("AddRoleToInstanceProfileResponse");
    }
}
