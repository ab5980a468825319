/*
 * Unchecked error carrying response text; DeployFromClass catches it to create functions.
 */
package com.nortetix.aws.lambda;

import com.nortetix.aws.exception.AWSRuntimeException;

public class FunctionNotFoundException extends AWSRuntimeException {
    public FunctionNotFoundException(String responseData) {
        super(responseData);
    }
}
