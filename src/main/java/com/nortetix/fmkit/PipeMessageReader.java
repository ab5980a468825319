package com.nortetix.fmkit;

import java.io.IOException;

/**
 * Reads the body of the parent's answer to a callback.
 */
@FunctionalInterface
public interface PipeMessageReader<E> {
    E readMessage(JackInputStream in) throws IOException;
}
