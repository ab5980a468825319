package com.nortetix.fmkit;

import java.io.IOException;

/**
 * Writes the body of a message to the parent.
 */
@FunctionalInterface
public interface PipeMessageSource {
    void writeTo(JackOutputStream out) throws IOException;
}
