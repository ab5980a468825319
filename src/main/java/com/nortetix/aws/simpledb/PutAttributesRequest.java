package com.nortetix.aws.simpledb;

import com.nortetix.aws.AwsResult;
import com.nortetix.aws.Signer;
import com.nortetix.aws.exception.ConditionalCheckFailedException;

import java.io.IOException;

public class PutAttributesRequest extends SimpleDbRequest {
    private int attributeIndex = 0;  // should increment BEFORE using

    public PutAttributesRequest(Signer signer, boolean encrypt, String domain, String itemName) {
        super(signer, encrypt);
        setQueryParam("Action", "PutAttributes");
        setQueryParam("DomainName", domain);
        setQueryParam("ItemName", itemName);
    }

    public PutAttributesRequest setAttribute(String name, String value) {
        // A null value skips the attribute entirely, including Replace.
        if (value != null) {
            addAttribute(name, value);
            // Uses the index addAttribute just assigned. The first call writes Attribute.1.Name,
            // Attribute.1.Value and Attribute.1.Replace=true.
            setQueryParam("Attribute." + attributeIndex + ".Replace", "true");
        }
        return this;
    }

    /**
     * Adds an attribute to the record without replacing existing values. Null values are ignored.
     * @param name
     * @param value
     * @return this object
     */
    public PutAttributesRequest addAttribute(String name, String value) {
        if (value != null) {
            // Incremented before use, so numbering starts at 1, unlike DeleteAttributesRequest.
            attributeIndex++;
            setQueryParam("Attribute." + attributeIndex + ".Name", name);
            setQueryParam("Attribute." + attributeIndex + ".Value", value);
        }
        return this;
    }

    /**
     * Sets an external condition that MUST be true for the write to be allowed.
     * @param name
     * @param value
     * @param mustExist
     * @return this
     */
    public PutAttributesRequest requireCondition(String name, String value, boolean mustExist) {
        setQueryParam("Expected.Name", name);
        // value must not be null because length() is called on it.
        if (value.length() < 100) {
            setQueryParam("Expected.Value", value);
        } else {
            setPostParam("Expected.Value", value);
        }
        // When mustExist is false, no Expected.Exists parameter is sent.
        if (mustExist) {
            setQueryParam("Expected.Exists", "true");
        }
        return this;
    }

    /**
     * Sets an external condition that MUST be true for the write to be allowed -- non-existence of an
     * attribute with a given name.
     * @param name
     * @return this
     */
    public PutAttributesRequest requireNonExistence(String name) {
        setQueryParam("Expected.Name", name);
        setQueryParam("Expected.Exists", "false");
        return this;
    }

    public void call() throws IOException, ConditionalCheckFailedException {
        AwsResult awsResult = sendWithRetry();

        // The ConditionalCheckFailedException will be thrown if the write was not allowed due to external conditions being unmet
        ConditionalCheckFailedException.check(awsResult, this);
        validate(awsResult);
    }

}
