package com.nortetix.aws.exception;

/**
 * The SimpleDB domain does not exist (NoSuchDomain).
 */
public class NoSuchDomainException extends AWSRuntimeException {
    public NoSuchDomainException(AWSRuntimeException e) {
        super(e);
    }
}
