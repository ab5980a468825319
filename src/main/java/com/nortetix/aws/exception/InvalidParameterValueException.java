package com.nortetix.aws.exception;

/**
 * AWS refused a parameter value (InvalidParameterValue).
 */
public class InvalidParameterValueException extends AWSRuntimeException {
    public InvalidParameterValueException(AWSRuntimeException e) {
        super(e);
    }
}
