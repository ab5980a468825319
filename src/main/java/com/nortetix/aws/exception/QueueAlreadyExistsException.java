package com.nortetix.aws.exception;

/**
 * An SQS queue of that name exists already with other attributes.
 */
public class QueueAlreadyExistsException extends AWSRuntimeException {
    public QueueAlreadyExistsException(AWSRuntimeException e) {
        super(e);
    }
}
