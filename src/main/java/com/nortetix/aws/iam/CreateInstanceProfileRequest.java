package com.nortetix.aws.iam;

import com.nortetix.aws.Signer;
import com.nortetix.aws.exception.EntityAlreadyExistsException;

import java.io.IOException;

import org.jetbrains.annotations.Nullable;
import org.w3c.dom.Element;

public class CreateInstanceProfileRequest extends IamRequest<CreateInstanceProfileRequest> {
    public CreateInstanceProfileRequest(Signer signer, String instanceProfileName, @Nullable String path) {
        super(signer, "CreateInstanceProfile");
        param("InstanceProfileName", instanceProfileName);
        param("Path", path);
    }

    public InstanceProfile call() throws IOException, EntityAlreadyExistsException {
        return new InstanceProfile((Element) sendForResult("CreateInstanceProfileResult").getElementsByTagName("InstanceProfile").item(0));
    }
}
