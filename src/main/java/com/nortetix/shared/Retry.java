package com.nortetix.shared;

import com.nortetix.core.ExceptionCoreUtils;

import java.util.logging.Logger;

import org.jetbrains.annotations.NotNull;

/**
 * Runs a task up to a number of times, waiting between attempts. After a failed attempt
 * shouldRetry decides: returning normally means try again, throwing stops. The last failure is
 * thrown as it is.
 */
public class Retry {
    private static final Logger log = Logger.getLogger(Retry.class.getName());

    private final String description;
    private Class<?>[] retryOn = new Class<?>[0];

    public Retry() {
        this("task");
    }

    public Retry(String description) {
        this.description = description;
    }

    /**
     * By default an attempt is tried again when it failed with one of the exception classes
     * given to doTask.
     */
    protected void shouldRetry(@NotNull Exception e) throws Exception {
        for (Class<?> each : retryOn) {
            if (each.isInstance(e)) {
                return;
            }
        }
        throw e;
    }

    public <T, E1 extends Throwable> T doTask(int maxAttempts, long delayMs, Class<E1> exceptionClass1,
                                              CallableWithRetry<T> task) throws E1 {
        return run(maxAttempts, delayMs, task, exceptionClass1);
    }

    public <T, E1 extends Throwable, E2 extends Throwable> T doTask(int maxAttempts, long delayMs,
        Class<E1> exceptionClass1, Class<E2> exceptionClass2, CallableWithRetry<T> task) throws E1, E2 {
        return run(maxAttempts, delayMs, task, exceptionClass1, exceptionClass2);
    }

    private <T> T run(int maxAttempts, long delayMs, CallableWithRetry<T> task, Class<?>... exceptionClasses) {
        retryOn = exceptionClasses;
        for (int attempt = 1; ; attempt++) {
            try {
                return task.call(attempt, maxAttempts);
            } catch (Exception e) {
                try {
                    if (attempt >= maxAttempts) {
                        throw e;
                    }
                    shouldRetry(e);
                    log.fine(description + ": attempt " + attempt + " of " + maxAttempts + " failed: " + e);
                    Thread.sleep(delayMs);
                } catch (Exception stop) {
                    throw ExceptionCoreUtils.rethrowUnchecked(stop);
                }
            }
        }
    }
}
