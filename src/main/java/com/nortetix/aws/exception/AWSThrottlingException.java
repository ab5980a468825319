package com.nortetix.aws.exception;

/**
 * AWS asks to slow down; the request may be sent again later.
 */
public class AWSThrottlingException extends AWSRuntimeException {
    public AWSThrottlingException(AWSRuntimeException e) {
        super(e);
    }
}
