package com.nortetix.aws.exception;

/**
 * AWS failed inside (a 5xx answer or InternalError); the request may be sent again.
 */
public class AwsInternalException extends AWSRuntimeException {
    public AwsInternalException(AWSRuntimeException e) {
        super(e);
    }
}
