/*
 * Deployment hooks that do nothing by default: validateDeployment can reject a DeployFromClass,
 * and onDeploymentComplete receives the signer and function name.
 */
package com.nortetix.aws.lambda;

import com.nortetix.aws.Signer;
import com.nortetix.model.InvalidDataException;

import java.io.IOException;

public interface LambdaDeploymentHandler {
    default void onDeploymentComplete(Signer signer, String functionName) throws IOException { }

    default void validateDeployment(DeployFromClass component) throws InvalidDataException { }
}
