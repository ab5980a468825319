package com.nortetix.aws.exception;

import com.nortetix.aws.AwsRequest;
import com.nortetix.aws.AwsResult;

/**
 * A SimpleDB write was refused because its Expected condition did not hold.
 */
public class ConditionalCheckFailedException extends AWSRuntimeException {
    public ConditionalCheckFailedException(AWSRuntimeException e) {
        super(e);
    }

    /**
     * Throws when the answer to the request is a ConditionalCheckFailed error.
     */
    public static void check(AwsResult awsResult, AwsRequest<?> request) throws ConditionalCheckFailedException {
        AWSRuntimeException error = awsResult.getError();
        if (error != null && "ConditionalCheckFailed".equals(error.getCode())) {
            throw new ConditionalCheckFailedException(error);
        }
    }
}
