package com.nortetix.aws.exception;

/**
 * The SQS queue does not exist.
 */
public class QueueDoesNotExistException extends AWSRuntimeException {
    public QueueDoesNotExistException(AWSRuntimeException e) {
        super(e);
    }
}
