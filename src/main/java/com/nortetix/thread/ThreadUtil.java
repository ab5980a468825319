/*
 * Static helpers for waiting on futures, running work on executors, sleeping and taking locks,
 * each wrapping JDK concurrency calls in a fixed policy for interrupts and exceptions. The
 * getUninterruptible and getNoInterrupt families keep retrying Future.get through interrupts and
 * set the interrupt flag again at the end. The getInterruptible family lets InterruptedException
 * out and passes task failures to ExceptionCoreUtils.rethrowTypeSafeException with up to six
 * caller-chosen classes, and the shorter overloads fill the unused slots with
 * RuntimeException.class. doTasks spreads a list over a temporary pool and collects the results in
 * input order. runAsync and supplyAsync turn an ExecutorService submission into a
 * CompletableFuture whose cancel also cancels the submitted task, and futuresInCompletionOrder
 * reorders futures by the time they finish.
 */
package com.nortetix.thread;

import com.nortetix.core.ExceptionCoreUtils;
import com.nortetix.data.tuple.Pair;
import com.nortetix.function.FunctionThrowable;
import com.nortetix.shared.ReflectionUtils;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Optional;
import java.util.concurrent.CancellationException;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.CompletionException;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.atomic.AtomicReference;
import java.util.concurrent.locks.Lock;
import java.util.function.Supplier;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * Holds no instance state: every member is static, and the logger is the only field.
 */
public class ThreadUtil
{
    /**
     * Named after the class. Interrupts, failed lock attempts, debug delays and thread-creation
     * failures are logged at WARNING, lock acquire and release at INFO, and production sleeps at
     * CONFIG.
     */
    private static final Logger log = Logger.getLogger(ThreadUtil.class.getName());

    /**
     * Get a thread object by its thread name
     * @param name The thread name
     * @return A selected thread if found or empty optional if not found
     */
    public static Optional<Thread> getThreadByName(@NotNull String name)
    {
        // Stays null unless a name matches, which becomes an empty Optional at the end.
        Thread returnThread = null;
        ThreadGroup threadGroup = Thread.currentThread().getThreadGroup();
        ThreadGroup topThreadGroup = null;
        // Walks parent links from the caller's group up to the root group, so the search covers
        // every group and not only the caller's own; topThreadGroup ends at the last non-null
        // group.
        while (threadGroup != null)
        {
            topThreadGroup = threadGroup;
            threadGroup = threadGroup.getParent();
        }

        // Null only when the caller's own group was null, in which case no search runs and the
        // result is empty.
        if (topThreadGroup != null)
        {
            // activeCount is an estimate, and enumerate fills at most this many slots; slots left
            // over by threads that ended in between stay null.
            Thread[] threads = new Thread[topThreadGroup.activeCount()];
            // The true flag recurses into subgroups, so threads from all nested groups land in
            // this one array.
            topThreadGroup.enumerate(threads, true);
            // The loop does not stop at the first match: if two threads are both named worker-1,
            // the one enumerated later is returned.
            for (Thread thread : threads)
            {
                // The match is exact and case-sensitive through equals.
                if (thread != null && thread.getName().equals(name))
                {
                    returnThread = thread;
                }
            }
        }

        return Optional.ofNullable(returnThread);
    }

    /**
     * Wait for a result to be received from a task, ignoring any interrupt until the task completes. When it finally
     * completes (after the interrupt status was cleared), reassert the interrupt status
     * @param future The task that may be interrupted
     * @param <T> The type of result expected from the task
     * @return The result of the task
     * @throws ExecutionException The execution exception if thrown by the task during its operation
     */
    public static <T> T getUninterruptible(Future<T> future) throws ExecutionException
    {
        // Delegates with cancelOnInterrupt false, so an interrupt never cancels the task on this
        // path.
        return getUninterruptible(future, false);
    }

    /**
     * Wait for a result to be received from a task, ignoring any interrupt until the task completes. When it finally
     * completes (after the interrupt status was cleared), reassert the interrupt status
     * @param future The task that may be interrupted
     * @param cancelOnInterrupt Whether to send a cancellation request to the task when interrupted
     * @param <T> The type of result expected from the task
     * @return The result of the task
     * @throws ExecutionException The execution exception if thrown by the task during its operation
     */
    public static <T> T getUninterruptible(Future<T> future, boolean cancelOnInterrupt) throws ExecutionException
    {
        // Remembers an interrupt across retries so the flag can be restored once, in the finally
        // block.
        boolean hasBeenInterrupted = false;

        try
        {
            // Repeats until get returns or throws something other than InterruptedException; an
            // ExecutionException or CancellationException leaves both the loop and the method.
            while (true)
            {
                try
                {
                    return future.get();
                }
                catch (InterruptedException e)
                {
                    // Clears the interrupted status
                    Thread.interrupted();
                    // If cancel succeeds, the retried get reports the cancelled state with a
                    // CancellationException, which ends the loop while the finally block still
                    // restores the flag. If the task had already finished, the retry just returns
                    // its result. Without cancellation the thread goes back to waiting for the
                    // whole task.
                    if (cancelOnInterrupt)
                    {
                        future.cancel(true);
                        log.log(Level.WARNING,
                            "Thread " + Thread.currentThread().getName()
                            + " was interrupted, sending cancellation request");
                    }
                    else
                    {
                        log.log(Level.WARNING,
                            "Thread " + Thread.currentThread().getName()
                            + " was interrupted, but the interrupt will be ignored until task completes");
                    }

                    // Any later interrupt during another retry simply sets this flag again.
                    hasBeenInterrupted = true;
                }
            }
        }
        finally
        {
            // If the thread was interrupted during the task's execution, re-assert the interrupted status on the thread
            if (hasBeenInterrupted)
            {
                // Runs on a normal return and on an exception alike, so callers further up still
                // see the interrupt that this method swallowed.
                Thread.currentThread().interrupt();
            }
        }
    }

    /**
     * Fills all six exception slots with RuntimeException.class, so the compiler infers unchecked
     * types and this call declares no checked exceptions.
     */
    public static <T> T getNoInterrupt(Future<T> future, boolean cancelOnInterrupt)
    {
        return getNoInterrupt(future, cancelOnInterrupt, RuntimeException.class, RuntimeException.class,
            RuntimeException.class, RuntimeException.class, RuntimeException.class, RuntimeException.class);
    }

    /**
     * Only E1 is added to the throws clause; the other five slots are filled with
     * RuntimeException.class.
     */
    public static <T, E1 extends Throwable> T getNoInterrupt(Future<T> future, boolean cancelOnInterrupt,
        @NotNull Class<E1> exceptionClass1) throws E1
    {
        return getNoInterrupt(future, cancelOnInterrupt, exceptionClass1, RuntimeException.class, RuntimeException.class,
            RuntimeException.class, RuntimeException.class, RuntimeException.class);
    }

    public static <T, E1 extends Throwable, E2 extends Throwable> T getNoInterrupt(Future<T> future,
        boolean cancelOnInterrupt, @NotNull Class<E1> exceptionClass1, @NotNull Class<E2> exceptionClass2)
        throws E1, E2
    {
        return getNoInterrupt(future, cancelOnInterrupt, exceptionClass1, exceptionClass2, RuntimeException.class,
            RuntimeException.class, RuntimeException.class, RuntimeException.class);
    }

    /**
     * Three caller classes, with the last three slots filled with unchecked
     * RuntimeException.class.
     */
    public static <T, E1 extends Throwable, E2 extends Throwable, E3 extends Throwable> T getNoInterrupt(
        Future<T> future, boolean cancelOnInterrupt, @NotNull Class<E1> exceptionClass1,
        @NotNull Class<E2> exceptionClass2, @NotNull Class<E3> exceptionClass3) throws E1, E2, E3
    {
        return getNoInterrupt(future, cancelOnInterrupt, exceptionClass1, exceptionClass2, exceptionClass3,
            RuntimeException.class, RuntimeException.class, RuntimeException.class);
    }

    public static <T, E1 extends Throwable, E2 extends Throwable, E3 extends Throwable, E4 extends Throwable,
        E5 extends Throwable, E6 extends Throwable> T getNoInterrupt(Future<T> future, boolean cancelOnInterrupt,
        @NotNull Class<E1> exceptionClass1, @NotNull Class<E2> exceptionClass2, @NotNull Class<E3> exceptionClass3,
        @NotNull Class<E4> exceptionClass4, @NotNull Class<E5> exceptionClass5,
        @NotNull Class<E6> exceptionClass6) throws E1, E2, E3, E4, E5, E6
    {
        // Uses the same retry-and-restore scheme as getUninterruptible, but each attempt goes
        // through the six-class getInterruptible, so task failures are converted instead of
        // surfacing as ExecutionException.
        boolean isInterrupted = false;
        try
        {
            while (true)
            {
                try
                {
                    return getInterruptible(future, exceptionClass1, exceptionClass2, exceptionClass3, exceptionClass4,
                        exceptionClass5, exceptionClass6);
                }
                catch (InterruptedException e)
                {
                    // Clear the interrupted status on the thread
                    Thread.interrupted();
                    // Recorded before the cancel and log calls so the flag is restored even if
                    // either of them throws.
                    isInterrupted = true;
                    // As in getUninterruptible, a successful cancel makes the retry fail with an
                    // unchecked CancellationException, which passes through getInterruptible
                    // unconverted and leaves the loop.
                    if (cancelOnInterrupt)
                    {
                        future.cancel(true);
                        log.log(Level.WARNING,
                            "Thread " + Thread.currentThread().getName()
                            + " was interrupted, sending cancellation request");
                    }
                    else
                    {
                        log.log(Level.WARNING,
                            "Thread " + Thread.currentThread().getName()
                            + " was interrupted, but will be ignored until task completes");
                    }
                }
            }
        }
        finally
        {
            if (isInterrupted)
            {
                // Re-assert the interrupted status on the thread when completed
                Thread.currentThread().interrupt();
            }
        }
    }

    /**
     * Wait for a result to be received from a task
     * @param future The task that may be interrupted
     * @param <T> The type of result expected from the task
     * @return The result of the task
     * @throws InterruptedException If the thread is interrupted while waiting
     */
    public static <T> T getInterruptible(Future<T> future) throws InterruptedException
    {
        // Every slot is unchecked, so InterruptedException is the only checked exception in this
        // signature.
        return getInterruptible(future, RuntimeException.class, RuntimeException.class, RuntimeException.class,
            RuntimeException.class, RuntimeException.class, RuntimeException.class);
    }

    public static <T, E1 extends Throwable> T getInterruptible(@NotNull Future<T> future, Class<E1> exceptionClass1)
        throws E1, InterruptedException
    {
        return getInterruptible(future, exceptionClass1, RuntimeException.class, RuntimeException.class,
            RuntimeException.class, RuntimeException.class, RuntimeException.class);
    }

    /**
     * A timeout of zero or less means waiting with no limit; a positive value is in milliseconds,
     * as the six-class timed overload shows.
     */
    public static <T, E1 extends Throwable> T getInterruptible(@NotNull Future<T> future, long timeout,
        Class<E1> exceptionClass1) throws E1, InterruptedException, TimeoutException
    {
        return getInterruptible(future, timeout, exceptionClass1, RuntimeException.class, RuntimeException.class,
            RuntimeException.class, RuntimeException.class, RuntimeException.class);
    }

    public static <T, E1 extends Throwable, E2 extends Throwable> T getInterruptible(@NotNull Future<T> future,
        Class<E1> exceptionClass1, Class<E2> exceptionClass2) throws E1, E2, InterruptedException
    {
        return getInterruptible(future, exceptionClass1, exceptionClass2, RuntimeException.class,
            RuntimeException.class, RuntimeException.class, RuntimeException.class);
    }

    public static <T, E1 extends Throwable, E2 extends Throwable, E3 extends Throwable> T getInterruptible(
        @NotNull Future<T> future, @NotNull Class<E1> exceptionClass1, @NotNull Class<E2> exceptionClass2,
        @NotNull Class<E3> exceptionClass3) throws E1, E2, E3, InterruptedException
    {
        return getInterruptible(future, exceptionClass1, exceptionClass2, exceptionClass3, RuntimeException.class,
            RuntimeException.class, RuntimeException.class);
    }

    public static <T, E1 extends Throwable, E2 extends Throwable, E3 extends Throwable, E4 extends Throwable> T getInterruptible(
        @NotNull Future<T> future, @NotNull Class<E1> exceptionClass1, @NotNull Class<E2> exceptionClass2,
        @NotNull Class<E3> exceptionClass3, @NotNull Class<E4> exceptionClass4) throws E1, E2, E3, E4,
        InterruptedException
    {
        return getInterruptible(future, exceptionClass1, exceptionClass2, exceptionClass3, exceptionClass4,
            RuntimeException.class, RuntimeException.class);
    }

    public static <T, E1 extends Throwable, E2 extends Throwable, E3 extends Throwable, E4 extends Throwable,
        E5 extends Throwable> T getInterruptible(@NotNull Future<T> future, @NotNull Class<E1> exceptionClass1,
        @NotNull Class<E2> exceptionClass2, @NotNull Class<E3> exceptionClass3, @NotNull Class<E4> exceptionClass4,
        @NotNull Class<E5> exceptionClass5) throws E1, E2, E3, E4, E5, InterruptedException
    {
        return getInterruptible(future, exceptionClass1, exceptionClass2, exceptionClass3, exceptionClass4,
            exceptionClass5, RuntimeException.class);
    }

    public static <T, E1 extends Throwable, E2 extends Throwable, E3 extends Throwable, E4 extends Throwable,
        E5 extends Throwable, E6 extends Throwable> T getInterruptible(@NotNull Future<T> future,
        @NotNull Class<E1> exceptionClass1, @NotNull Class<E2> exceptionClass2, @NotNull Class<E3> exceptionClass3,
        @NotNull Class<E4> exceptionClass4, @NotNull Class<E5> exceptionClass5,
        @NotNull Class<E6> exceptionClass6) throws E1, E2, E3, E4, E5, E6, InterruptedException
    {
        try
        {
            // Blocks with no limit; InterruptedException passes straight to the caller.
            return future.get();
        }
        catch (ExecutionException | CompletionException e)
        {
            // Both wrapper types go to ExceptionCoreUtils together with the six classes, and the
            // Throwable it returns is thrown here; the throw keyword also tells the compiler that
            // the method ends.
            throw ExceptionCoreUtils.<E1, E2, E3, E4, E5, E6>rethrowTypeSafeException(e, true, true, exceptionClass1,
                exceptionClass2, exceptionClass3, exceptionClass4, exceptionClass5, exceptionClass6);
        }
    }

    public static <T, E1 extends Throwable, E2 extends Throwable, E3 extends Throwable, E4 extends Throwable,
        E5 extends Throwable, E6 extends Throwable> T getInterruptible(@NotNull Future<T> future, long timeout,
        @NotNull Class<E1> exceptionClass1, @NotNull Class<E2> exceptionClass2, @NotNull Class<E3> exceptionClass3,
        @NotNull Class<E4> exceptionClass4, @NotNull Class<E5> exceptionClass5,
        @NotNull Class<E6> exceptionClass6) throws E1, E2, E3, E4, E5, E6, InterruptedException, TimeoutException
    {
        try
        {
            // For example, a timeout of 500 waits up to 500 ms, while 0 or -1 falls through to the
            // untimed get.
            if (timeout > 0)
            {
                return future.get(timeout, TimeUnit.MILLISECONDS);
            }

            return future.get();
        }
        catch (ExecutionException | CompletionException e)
        {
            throw ExceptionCoreUtils.<E1, E2, E3, E4, E5, E6>rethrowTypeSafeException(e, true, true, exceptionClass1,
                exceptionClass2, exceptionClass3, exceptionClass4, exceptionClass5, exceptionClass6);
        }
        catch (TimeoutException e)
        {
            // Cancels with interruption so the task does not keep running after the caller has
            // stopped waiting.
            future.cancel(true);
            // The cast to E1 is erased at run time, so the TimeoutException object itself
            // propagates, which matches the declared TimeoutException.
            throw (E1)e;
        }
    }

    /**
     * Return the result of a future or null if any error occurs
     * @param future The future to get the result of
     * @return The result
     * @param <T> The type of the result
     */
    @Nullable
    public static <T> T getOrNull(Future<T> future)
    {
        try
        {
            return future.get();
        }
        catch (Exception e)
        {
            // Catches every Exception, including CancellationException from a cancelled future and
            // ExecutionException from a failed task, and logs it with its stack trace. A null
            // return therefore looks the same as a task that returned null.
            log.log(Level.WARNING, "Error while getting future result", e);
            // Sets the flag again, because the blocking get cleared it when it threw, so the
            // interrupt is not lost.
            if (e instanceof InterruptedException) {
                Thread.currentThread().interrupt();
            }
            return null;
        }
    }

    public static <T, I> List<T> doTasks(@NotNull List<I> inputs, @NotNull FunctionThrowable<I, T> task)
        throws InterruptedException, ExecutionException, CompletionException
    {
        // Futures are kept in submission order, which is also input order.
        List<Future<Pair<Integer, T>>> futures = new ArrayList<>(inputs.size());
        // A fixed pool needs at least one thread, even for an empty input list
        ExecutorService worker = Executors.newFixedThreadPool(Math.max(1, inputs.size()));
        // With one thread per input, every task can run at once, so 1000 inputs start 1000
        // threads; the pool lives only for this call.
        try
        {
            int n = 0;
            for (I input : inputs)
            {
                // Copied into an effectively final local so each lambda captures its own index; n
                // itself changes on every pass and cannot be captured.
                int index = n++;
                // The Pair carries the captured index along with the task's output, so the output
                // can be put back at its input's position.
                futures.add(worker.submit(() -> new Pair<>(index, task.apply(input))));
            }

            List<T> result = new ArrayList<>(inputs.size());
            // To be able to use set later, set size manually
            for (int i = 0; i < inputs.size(); i++)
            {
                result.add(null);
            }

            // Gets are taken in submission order, so this blocks on a slow early task even when
            // later ones are done. The first failing future in that order throws
            // ExecutionException and ends the method.
            for (Future<Pair<Integer, T>> future : futures)
            {
                Pair<Integer, T> pair = future.get();
                result.set(pair.a, pair.b);
            }

            return result;
        }
        finally
        {
            // shutdown blocks new submissions but lets running tasks finish, so when one task
            // fails, the others keep running in the background after this method has thrown.
            worker.shutdown();
        }
    }

    /**
     * Single-class form, with the remaining slots filled with RuntimeException.class as in the
     * other families.
     */
    public static <T, I, E1 extends Throwable> List<T> doTasks(@NotNull List<I> inputs,
        @NotNull FunctionThrowable<I, T> task,
        @NotNull Class<E1> exceptionClass1) throws InterruptedException, E1
    {
        return doTasks(inputs, task, exceptionClass1, RuntimeException.class, RuntimeException.class,
            RuntimeException.class, RuntimeException.class, RuntimeException.class);
    }

    public static <T, I, E1 extends Throwable, E2 extends Throwable> List<T> doTasks(@NotNull List<I> inputs,
        @NotNull FunctionThrowable<I, T> task, @NotNull Class<E1> exceptionClass1,
        @NotNull Class<E2> exceptionClass2) throws InterruptedException, E1, E2
    {
        return doTasks(inputs, task, exceptionClass1, exceptionClass2, RuntimeException.class, RuntimeException.class,
            RuntimeException.class, RuntimeException.class);
    }

    public static <T, I, E1 extends Throwable, E2 extends Throwable, E3 extends Throwable> List<T> doTasks(
        @NotNull List<I> inputs, @NotNull FunctionThrowable<I, T> task, @NotNull Class<E1> exceptionClass1,
        @NotNull Class<E2> exceptionClass2, @NotNull Class<E3> exceptionClass3) throws InterruptedException, E1, E2, E3
    {
        return doTasks(inputs, task, exceptionClass1, exceptionClass2, exceptionClass3, RuntimeException.class,
            RuntimeException.class, RuntimeException.class);
    }

    public static <T, I, E1 extends Throwable, E2 extends Throwable, E3 extends Throwable, E4 extends Throwable>
    List<T> doTasks(@NotNull List<I> inputs, @NotNull FunctionThrowable<I, T> task,
        @NotNull Class<E1> exceptionClass1, @NotNull Class<E2> exceptionClass2, @NotNull Class<E3> exceptionClass3,
        @NotNull Class<E4> exceptionClass4) throws InterruptedException, E1, E2, E3, E4
    {
        return doTasks(inputs, task, exceptionClass1, exceptionClass2, exceptionClass3, exceptionClass4,
            RuntimeException.class, RuntimeException.class);
    }

    public static <T, I, E1 extends Throwable, E2 extends Throwable, E3 extends Throwable, E4 extends Throwable,
        E5 extends Throwable> List<T> doTasks(@NotNull List<I> inputs, @NotNull FunctionThrowable<I, T> task,
        @NotNull Class<E1> exceptionClass1, @NotNull Class<E2> exceptionClass2, @NotNull Class<E3> exceptionClass3,
        @NotNull Class<E4> exceptionClass4, @NotNull Class<E5> exceptionClass5) throws InterruptedException,
        E1, E2, E3, E4, E5
    {
        return doTasks(inputs, task, exceptionClass1, exceptionClass2, exceptionClass3, exceptionClass4,
            exceptionClass5, RuntimeException.class);
    }

    public static <T, I, E1 extends Throwable, E2 extends Throwable, E3 extends Throwable, E4 extends Throwable,
        E5 extends Throwable, E6 extends Throwable> List<T> doTasks(@NotNull List<I> inputs,
        @NotNull FunctionThrowable<I, T> task,
        @NotNull Class<E1> exceptionClass1, @NotNull Class<E2> exceptionClass2, @NotNull Class<E3> exceptionClass3,
        @NotNull Class<E4> exceptionClass4, @NotNull Class<E5> exceptionClass5,
        @NotNull Class<E6> exceptionClass6) throws InterruptedException, E1, E2, E3, E4, E5, E6
    {
        try
        {
            // Delegates to the two-argument doTasks; its ExecutionException or CompletionException
            // is converted through ExceptionCoreUtils, while InterruptedException passes through
            // unchanged.
            return doTasks(inputs, task);
        }
        catch (ExecutionException | CompletionException e)
        {
            throw ExceptionCoreUtils.<E1, E2, E3, E4, E5, E6>rethrowTypeSafeException(e, true, true, exceptionClass1,
                exceptionClass2, exceptionClass3, exceptionClass4, exceptionClass5, exceptionClass6);
        }
    }

    public static void sleepDebug(long milliseconds)
    {
        // Defaults to logging the warning on every call.
        sleepDebug(milliseconds, false);
    }

    public static void sleepDebug(long milliseconds, boolean suppressMessage)
    {
        // A zero or negative delay returns at once, without logging or sleeping.
        if (milliseconds > 0)
        {
            try
            {
                if (!suppressMessage)
                {
                    log.warning("There is a debugging delay of " + milliseconds + " milliseconds on thread "
                        + Thread.currentThread().getName() + "; this should never happen in production code");
                }
                Thread.sleep(milliseconds);
            }
            catch (InterruptedException e)
            {
                // Restores the interrupt flag before wrapping, so whoever catches the
                // RuntimeException can still see the interrupt.
                Thread.currentThread().interrupt();
                // Unexpected
                throw new RuntimeException(e);
            }
        }
    }

    public static void sleepProduction(long milliseconds) throws InterruptedException
    {
        sleepProduction(milliseconds, false);
    }

    public static void sleepProduction(long milliseconds, boolean suppressMessage) throws InterruptedException
    {
        if (milliseconds > 0)
        {
            if (!suppressMessage)
            {
                // Logged at CONFIG, which the default java.util.logging setup does not print,
                // unlike the WARNING used by sleepDebug.
                log.config("Sleep called for " + milliseconds + " milliseconds");
            }
            // This is production code, so allow the interrupt
            Thread.sleep(milliseconds);
        }
    }

    /**
     * Sleep for a select interval without ever interupting.  Once it completes, re-signal the interrupt
     * (if it occurred)
     * @param milliseconds The time to sleep in milliseconds
     */
    public static void sleepNoInterupt(int milliseconds)
    {
        // The deadline is fixed once, so interrupts do not lengthen the total wait: a 1000 ms call
        // interrupted after 300 ms sleeps for about the remaining 700 ms. A zero or negative
        // argument skips the loop entirely.
        long waitUntil = System.currentTimeMillis() + milliseconds;
        boolean interruptFlag = false;
        while (System.currentTimeMillis() < waitUntil)
        {
            // Recomputed on every pass because an interrupted sleep returns early.
            long sleepDuration = waitUntil - System.currentTimeMillis();
            // Guards against the clock passing the deadline between the loop test and this line,
            // since Thread.sleep rejects a negative value.
            if (sleepDuration > 0)
            {
                try
                {
                    Thread.sleep(sleepDuration);
                }
                catch (InterruptedException e)
                {
                    // Only a local flag is set here, because throwing the exception already
                    // cleared the thread's status; the status is set again after the deadline.
                    interruptFlag = true;
                    log.warning("Ignoring interruption in sleepNoInterrupt; will re-signal interrupt when finished");
                }
            }
        }
        if (interruptFlag)
        {
            Thread.currentThread().interrupt();
        }
    }

    public static CompletableFuture<Void> runAsync(Runnable runnable, ExecutorService executorService)
    {
        // Holds the executor's Future so the overridden cancel can reach it.
        AtomicReference<Future<?>> futureRef = new AtomicReference<>();
        // An anonymous subclass, so cancelling the returned future also cancels the submitted task
        // and, when passed true, may interrupt it. futureRef is set before this future is
        // returned, so a cancel from the caller always finds it non-null.
        CompletableFuture<Void> completableFuture = new CompletableFuture<Void>(){
            @Override
            public boolean cancel(boolean mayInterruptIfRunning)
            {
                futureRef.get().cancel(mayInterruptIfRunning);
                return super.cancel(mayInterruptIfRunning);
            }
        };
        // Catches Throwable, Errors included, so every outcome of runnable ends up in
        // completableFuture rather than in the executor's own Future.
        Runnable wrapper = () ->
        {
            try
            {
                runnable.run();
                // If the future was cancelled while running, complete has no effect and the
                // cancellation stands.
                completableFuture.complete(null);
            }
            catch (Throwable t)
            {
                completableFuture.completeExceptionally(t);
            }
        };

        try
        {
            // A rejection by the executor, such as after shutdown, is not caught and reaches the
            // caller; only OutOfMemoryError is handled below.
            futureRef.set(executorService.submit(wrapper));
            return completableFuture;
        }
        catch (OutOfMemoryError e)
        {
            // Matches, without regard to case, the JVM message for failing to start another
            // thread; any other OutOfMemoryError goes straight to the rethrow.
            if (e.getMessage() != null
                && e.getMessage().toLowerCase().contains("unable to create native thread"))
            {
                try
                {
                    // Loads ThreadDumpUtil by name and calls dumpThreadStackTrace through
                    // ReflectionUtils, so this class has no compile-time dependency on it; a
                    // missing class is logged below instead.
                    String threadDump = (String)ReflectionUtils.getMethodResult(
                        Class.forName("com.nortetix.misc.infrastructure.ThreadDumpUtil"), "dumpThreadStackTrace");
                    log.log(Level.WARNING, "Unable to create native thread. Current thread dump:\n" + threadDump);
                }
                catch (ClassNotFoundException ex)
                {
                    log.log(Level.WARNING, "Unable to generate thread dump. Include NortetixMisc in the classpath to "
                        + "generate a thread dump the next time this happens.", ex);
                }
            }
            // Rethrown after any logging; the dump is only for diagnosis.
            throw e;
        }
    }

    /**
     * Works like runAsync, but the supplier's value completes the future, and a null return
     * completes it with null.
     */
    public static <T> CompletableFuture<T> supplyAsync(Supplier<T> supplier, ExecutorService executorService)
    {
        AtomicReference<Future<?>> futureRef = new AtomicReference<>();
        CompletableFuture<T> completableFuture = new CompletableFuture<T>()
        {
            @Override
            public boolean cancel(boolean mayInterruptIfRunning)
            {
                // Cancels the executor's Future first and then this one; super.cancel returns
                // false if the supplier has already completed it.
                futureRef.get().cancel(mayInterruptIfRunning);
                return super.cancel(mayInterruptIfRunning);
            }
        };
        Runnable wrapper = () ->
        {
            try
            {
                // Any Throwable from supplier.get, Errors included, becomes an exceptional
                // completion.
                completableFuture.complete(supplier.get());
            }
            catch (Throwable t)
            {
                completableFuture.completeExceptionally(t);
            }
        };

        try
        {
            // Submission and OutOfMemoryError handling are the same as in runAsync.
            futureRef.set(executorService.submit(wrapper));
            return completableFuture;
        }
        catch (OutOfMemoryError e)
        {
            if (e.getMessage() != null
                && e.getMessage().toLowerCase().contains("unable to create native thread"))
            {
                try
                {
                    String threadDump = (String)ReflectionUtils.getMethodResult(
                        Class.forName("com.nortetix.misc.infrastructure.ThreadDumpUtil"), "dumpThreadStackTrace");
                    log.log(Level.WARNING, "Unable to create native thread. Current thread dump:\n" + threadDump);
                }
                catch (ClassNotFoundException ex)
                {
                    log.log(Level.WARNING, "Unable to generate thread dump. Include NortetixMisc in the classpath to "
                        + "generate a thread dump the next time this happens.", ex);
                }
            }
            throw e;
        }
    }

    public static <T> T waitFor(CompletableFuture<T> future, int unitsToWait, TimeUnit timeUnit) throws TimeoutException
    {
        // Failures are re-thrown as CompletionException/CancellationException, like join() does
        try
        {
            // A timed get, with unitsToWait read in timeUnit.
            return future.get(unitsToWait, timeUnit);
        }
        catch (InterruptedException e)
        {
            // An interrupt is reported as a CancellationException whose cause is the
            // InterruptedException.
            CancellationException cancellationException = new CancellationException(e.getMessage());
            cancellationException.initCause(e);
            throw cancellationException;
        }
        catch (ExecutionException e)
        {
            // Only the task's own exception is kept; the ExecutionException wrapper around it is
            // dropped.
            throw new CompletionException(e.getCause());
        }
        catch (TimeoutException e)
        {
            // Cancels with interruption so the task stops using a thread. For 5 and SECONDS, the
            // new exception's message reads "Exceeded time limit of 5 SECONDS, will proceed", with
            // the original exception as its cause.
            future.cancel(true);
            TimeoutException timeoutException = new TimeoutException("Exceeded time limit of %d %s, will proceed"
                .formatted(unitsToWait, timeUnit));
            timeoutException.initCause(e);
            throw timeoutException;
        }
    }

    /**
     * Wait for a lock object to become available
     * @param lock The lock to acquire
     * @param lockDescription The lock description (used for information purposes only)
     * @throws InterruptedException If the thread is interrupted while acquiring the lock
     */
    public static void obtainLock(Lock lock, String lockDescription) throws InterruptedException
    {
        // The start time covers both the quick attempt and any wait, so the logged time is near
        // zero when tryLock succeeds.
        long start = System.currentTimeMillis();
        // Tries once without blocking, so the warning is logged only when another holder makes the
        // caller wait.
        if (!lock.tryLock())
        {
            log.log(Level.WARNING, "Thread " + Thread.currentThread() + " cannot get lock on " + lockDescription
                + " because it is in use; will wait for it to become free...");
            // Waits interruptibly: if interrupted, InterruptedException propagates, the lock is
            // not held and the acquire message is not logged.
            lock.lockInterruptibly();
        }
        log.info("Thread " + Thread.currentThread() + " acquired lock \"" + lockDescription + "\" after "
            + (System.currentTimeMillis() - start) + " milliseconds");
    }

    /**
     * Release a lock on an object
     * @param lock The lock object
     */
    public static void releaseLock(Lock lock, String lockDescription)
    {
        // Must run on the thread holding the lock; because the unlock comes first, a failing
        // unlock throws before the release is logged.
        lock.unlock();
        log.info("Thread " + Thread.currentThread() + " released lock \"" + lockDescription + "\"");
    }

    /**
     * Given a collection of futures, return the same number of futures, where the n-th returned future completes with
     * the outcome of the n-th input future to complete. Cancelling any returned future cancels all input futures.
     * @param futures The futures to monitor
     * @return The futures in completion order
     * @param <T> The type of the results
     */
    public static <T> List<CompletableFuture<T>> futuresInCompletionOrder(
        @NotNull Collection<CompletableFuture<T>> futures)
    {
        // Counted once up front, with one wrapper made per element, duplicates included.
        int size = futures.size();
        List<CompletableFuture<T>> wrappers = new ArrayList<>(futures.size());
        for (int i=0; i < size; i++)
        {
            // A wrapper's cancel cancels every input and then itself. The cancelled inputs
            // complete with CancellationException, which in turn fills the next free wrappers
            // exceptionally.
            wrappers.add(new CompletableFuture<>() {
                @Override
                public boolean cancel(boolean mayInterruptIfRunning) {
                    futures.forEach(future -> future.cancel(mayInterruptIfRunning));
                    return super.cancel(mayInterruptIfRunning);
                }
            });
        }

        // A shared counter that hands out wrapper slots in finish order; getAndIncrement keeps two
        // inputs that finish at the same moment from taking the same slot.
        AtomicInteger completionIndex = new AtomicInteger(0);
        // All wrappers exist before any callback is registered, because an input that is already
        // done runs its callback at once and needs its slot to be there.
        for (CompletableFuture<T> future : futures)
        {
            future.whenComplete((result, ex) -> {
                // For inputs A, B and C finishing in the order B, C, A, B takes slot 0, C slot 1
                // and A slot 2, so the wrappers hold B, C, A. The index stays below size because
                // each registration fires once.
                int idx = completionIndex.getAndIncrement();
                if (ex != null)
                {
                    // A failure is passed on unchanged and still uses up a slot, so failures also
                    // take positions in completion order.
                    wrappers.get(idx).completeExceptionally(ex);
                }
                else
                {
                    wrappers.get(idx).complete(result);
                }
            });
        }

        // Returned right away; the callbacks fill the wrappers later, on whichever thread
        // completes each input.
        return wrappers;
    }
}
