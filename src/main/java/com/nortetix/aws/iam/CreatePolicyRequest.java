package com.nortetix.aws.iam;

import com.nortetix.aws.Signer;
import com.nortetix.aws.exception.EntityAlreadyExistsException;

import java.io.IOException;

import org.w3c.dom.Element;

public class CreatePolicyRequest extends IamRequest<CreatePolicyRequest> {
    public CreatePolicyRequest(Signer signer, String policyName, String policyDocument) {
        super(signer, "CreatePolicy");
        param("PolicyName", policyName);
        param("PolicyDocument", policyDocument);
    }

    public CreatePolicyRequest setDescription(String description) {
        param("Description", description);
        return this;
    }

    public Policy call() throws IOException, EntityAlreadyExistsException {
        return new Policy((Element) sendForResult("CreatePolicyResult").getElementsByTagName("Policy").item(0));
    }
}
