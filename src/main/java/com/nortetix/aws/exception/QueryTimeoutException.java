package com.nortetix.aws.exception;

import com.nortetix.aws.AwsResult;

/**
 * A SimpleDB select ran out of time before it finished.
 */
public class QueryTimeoutException extends AWSRuntimeException {
    public QueryTimeoutException(AWSRuntimeException e) {
        super(e);
    }

    /**
     * Throws when the answer is a QueryTimeout error.
     */
    public static void check(AwsResult awsResult) throws QueryTimeoutException {
        AWSRuntimeException error = awsResult.getError();
        if (error != null && "QueryTimeout".equals(error.getCode())) {
            throw new QueryTimeoutException(error);
        }
    }
}
