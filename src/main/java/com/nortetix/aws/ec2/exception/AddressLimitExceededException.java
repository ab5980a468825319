package com.nortetix.aws.ec2.exception;

import com.nortetix.aws.AwsResult;
import com.nortetix.aws.exception.AWSRuntimeException;

/**
 * The account has as many elastic IP addresses as it may have.
 */
public class AddressLimitExceededException extends AWSRuntimeException {
    public AddressLimitExceededException(AWSRuntimeException e) {
        super(e);
    }

    /**
     * Throws when the answer is an AddressLimitExceeded error.
     */
    public static void check(AwsResult awsResult) throws AddressLimitExceededException {
        AWSRuntimeException error = awsResult.getError();
        if (error != null && "AddressLimitExceeded".equals(error.getCode())) {
            throw new AddressLimitExceededException(error);
        }
    }
}
