/*
 * Handler contract: read the raw request from the input stream and write the reply to the output
 * stream.
 */
package com.nortetix.aws.lambda;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

public interface LambdaHandler {
    void handleRequest(InputStream inputStream, OutputStream outputStream) throws IOException;
}
