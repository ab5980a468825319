package com.nortetix.aws.exception;

/**
 * The S3 bucket exists already and belongs to this account.
 */
public class BucketAlreadyOwnedByYouException extends AWSRuntimeException {
    public BucketAlreadyOwnedByYouException(AWSRuntimeException e) {
        super(e);
    }
}
