package com.nortetix.aws.simpledb;

import com.nortetix.aws.AwsResult;
import com.nortetix.aws.Signer;
import com.nortetix.aws.exception.ConditionalCheckFailedException;

import java.io.IOException;

public class DeleteAttributesRequest extends SimpleDbRequest {

    private int attributeIndex = 0; // incremented AFTER using

    public DeleteAttributesRequest(Signer signer, boolean encrypt, String domain, String itemName) {
        super(signer, encrypt);
        setQueryParam("Action", "DeleteAttributes");
        setQueryParam("DomainName", domain);
        setQueryParam("ItemName", itemName);
    }

    /**
     * Attributes are numbered from 0 here. The first call writes Attribute.0.Name and the second
     * Attribute.1.Name.
     */
    public DeleteAttributesRequest deleteAttribute(String name, String value) {
        setQueryParam("Attribute." + attributeIndex + ".Name", name);
        setQueryParam("Attribute." + attributeIndex + ".Value", value);
        attributeIndex++;
        return this;
    }

    public DeleteAttributesRequest deleteAttribute(String name) {
        // Sends no Value parameter for this attribute.
        setQueryParam("Attribute." + attributeIndex + ".Name", name);
        attributeIndex++;
        return this;
    }

    /**
     * Like PutAttributesRequest.requireCondition, except that values of 100 characters or more
     * are sent as POST parameters.
     * @param name
     * @param value
     * @param mustExist
     * @return
     */
    public DeleteAttributesRequest requireCondition(String name, String value, boolean mustExist) {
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
     * Adds an external condition that MUST be true for the deletion to be allowed -- non-existence of an
     * attribute with a given name.
     * @param name
     * @return
     */
    public DeleteAttributesRequest requireNonExistence(String name) {
        setQueryParam("Expected.Name", name);
        setQueryParam("Expected.Exists", "false");
        return this;
    }

    public void call() throws IOException, ConditionalCheckFailedException {
        AwsResult awsResult = sendWithRetry();
        // The conditional check runs before validate, so an unmet condition surfaces as
        // ConditionalCheckFailedException.
        ConditionalCheckFailedException.check(awsResult, this);
        validate(awsResult);
    }
}
