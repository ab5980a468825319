/*
 * Looks up the SES verification status of several identities in one call by numbering them as list
 * parameters, and returns a map from each identity to its status, kept in the order of the
 * response.
 */
package com.nortetix.aws.ses;

import com.nortetix.aws.Signer;
import com.nortetix.xml.DomUtils;

import java.io.IOException;
import java.util.LinkedHashMap;
import java.util.Map;

import org.w3c.dom.Element;

/**
 * The verification status (Pending, Success, ...) of each identity, an address or a domain.
 */
public class GetIdentityVerificationAttributes extends SesRequest<GetIdentityVerificationAttributes> {
    public GetIdentityVerificationAttributes(Signer signer, String... identities) {
        super(signer, "GetIdentityVerificationAttributes");
        for (int i = 0; i < identities.length; i++) {
            // Members are numbered from 1, so identities a and b become Identities.member.1 and
            // Identities.member.2.
            param("Identities.member." + (i + 1), identities[i]);
        }
    }

    public Map<String, String> call() throws IOException {
        Map<String, String> result = new LinkedHashMap<>();
        Element attributes = (Element) sendForResult("GetIdentityVerificationAttributesResult")
            .getElementsByTagName("VerificationAttributes").item(0);
        for (Element entry : DomUtils.getChildElements(attributes, "entry")) {
            // The status sits nested inside the entry's value, hence the recursive lookup, while
            // the key is a direct child of the entry.
            result.put(DomUtils.getChildText(entry, "key"), DomUtils.getRecursiveChildText(entry, "VerificationStatus"));
        }
        return result;
    }
}
