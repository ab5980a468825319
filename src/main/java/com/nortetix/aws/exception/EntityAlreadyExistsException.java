package com.nortetix.aws.exception;

/**
 * The thing to create exists already (IAM EntityAlreadyExists, EC2 InvalidGroup.Duplicate and InvalidPermission.Duplicate).
 */
public class EntityAlreadyExistsException extends AWSRuntimeException {
    public EntityAlreadyExistsException(AWSRuntimeException e) {
        super(e);
    }
}
