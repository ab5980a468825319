package com.nortetix.core;

import java.util.concurrent.CompletionException;
import java.util.concurrent.ExecutionException;

public class ExceptionCoreUtils {

    /**
     * Throws the throwable as it is, whether or not it is checked. Declared to return an exception
     * so that callers can write {@code throw rethrowUnchecked(t)}.
     */
    public static RuntimeException rethrowUnchecked(Throwable throwable) {
        throw ExceptionCoreUtils.<RuntimeException>sneakyThrow(throwable);
    }

    @SuppressWarnings("unchecked")
    private static <T extends Throwable> T sneakyThrow(Throwable throwable) throws T {
        throw (T) throwable;
    }

    /**
     * Throws the cause of a wrapping exception in a form the caller declares. With
     * unwrapExecution, ExecutionException wrappers are unwrapped; with unwrapCompletion,
     * CompletionException wrappers are too. The cause is thrown as is when it is an instance of
     * one of the given classes, or unchecked; any other cause is wrapped in a RuntimeException.
     */
    public static <E1 extends Throwable, E2 extends Throwable, E3 extends Throwable, E4 extends Throwable,
        E5 extends Throwable, E6 extends Throwable> RuntimeException rethrowTypeSafeException(Throwable throwable,
        boolean unwrapExecution, boolean unwrapCompletion, Class<E1> exceptionClass1, Class<E2> exceptionClass2,
        Class<E3> exceptionClass3, Class<E4> exceptionClass4, Class<E5> exceptionClass5,
        Class<E6> exceptionClass6) throws E1, E2, E3, E4, E5, E6
    {
        Throwable cause = throwable;
        while (cause.getCause() != null
            && ((unwrapExecution && cause instanceof ExecutionException)
                || (unwrapCompletion && cause instanceof CompletionException))) {
            cause = cause.getCause();
        }
        for (Class<? extends Throwable> each : new Class[] {exceptionClass1, exceptionClass2, exceptionClass3,
            exceptionClass4, exceptionClass5, exceptionClass6}) {
            if (each.isInstance(cause)) {
                throw rethrowUnchecked(cause);
            }
        }
        if (cause instanceof RuntimeException || cause instanceof Error) {
            throw rethrowUnchecked(cause);
        }
        throw new RuntimeException(cause);
    }
}
