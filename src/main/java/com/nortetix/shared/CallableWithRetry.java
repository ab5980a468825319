package com.nortetix.shared;

/**
 * One attempt of a task run by Retry; it is told which attempt it is, counting from 1.
 */
@FunctionalInterface
public interface CallableWithRetry<T> {
    T call(int whichAttempt, int maxAttempts) throws Exception;
}
