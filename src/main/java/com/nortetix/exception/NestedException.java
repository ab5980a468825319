package com.nortetix.exception;

import org.jetbrains.annotations.Nullable;

/**
 * This exception wraps another exception. It is designed to be used as a way to rethrow exceptions of a particular
 * type (or in particular, checked exceptions).
 * <p>
 * Exceptions are funny things as there are checked and unchecked exceptions. Checked exceptions are a pain when
 * used inside lambdas and stream operations. In those cases, we often want to throw the exception instead.
 * <p>
 * To solve that we need an exception that is generally not a checked exception so that we can throw it from within
 * the lambda and <em>not</em> pollute the lambda's declared exception signature. Then after the stream completes,
 * we can unwrap the exception and handle it appropriately.
 * <p>
 * For example, let's say we want to delete multiple files from a collection in which we must respond to every
 * deletion failure via an exception. Instead of using <code>map</code>, which requires a return value (which
 * would work - we could return the deleted file - but is awkward), we could use forEach, but forEach does not
 * have a checked exception signature (and wouldn't make any sense if it did). So instead we catch
 * the exception, wrap up in a NestedException then throw the nested exception. Later on, we can rethrow the
 * nested exception's cause (which will be the original checked exception). In other words:
 * <pre>
 *     files.stream()
 *         .forEach(x -> {
 *             try {
 *                 Files.delete(x);
 *             } catch (final IOException e) {
 *                 throw new NestedException(e);
 *             }
 *         });
 * </pre>
 * and later...
 * <pre>
 *     try {
 *         // the above stream
 *     } catch (final NestedException e) {
 *         e.rethrow(IOException.class);
 *     }
 * </pre>
 */
public class NestedException extends RuntimeException {
    /**
     * The cause passed here must be non-null, because rethrow calls getCause().getClass() without
     * a null check.
     */
    public NestedException(final Exception e) {
        super(e);
    }

    /**
     * Rethrow the exception's cause, as the given class.
     * <p>
     * In the case that the exception's cause is not of the given type, then we rethrow the cause itself,
     * but only if it is a RuntimeException or Error. Otherwise we rethrow "this".
     */
    public <E1 extends Exception> E1 rethrow(final Class<E1> targetClass1) throws E1 {
        // Every path through rethrow ends in a throw. The E1 return type lets a caller write
        // "throw e.rethrow(X.class)" so the compiler treats that branch as finished.
        return rethrow(targetClass1, null);
    }

    public <E1 extends Exception, E2 extends Exception> E1 rethrow(final Class<E1> targetClass1, @Nullable final Class<E2> targetClass2) throws E1, E2 {
        // The target classes are checked before the unchecked cases. A RuntimeException cause that
        // matches a target class leaves through this branch instead.
        if (targetClass1 != null && targetClass1.isAssignableFrom(getCause().getClass())) {
            throw (E1) getCause();
        }
        if (targetClass2 != null && targetClass2.isAssignableFrom(getCause().getClass())) {
            // The cast is unchecked because of erasure, so an E2 cause is thrown as it is even
            // though it is cast to E1.
            throw (E1) getCause();
        }
        if (getCause() instanceof RuntimeException runtimeException) {
            throw runtimeException;
        }
        if (getCause() instanceof Error error) {
            throw error;
        }
        // Only a checked cause that matches neither target class gets here, and it stays wrapped
        // in this exception.
        throw this;
    }
}
