package com.nortetix.thread;

import java.util.concurrent.ExecutionException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;

/**
 * Runs a task on its own thread and waits for it at most a given time.
 */
public class TimeoutTask {

    /**
     * Runs the task and waits up to timeoutMilliseconds; on timeout the task is interrupted and
     * TimeoutException thrown. An exception of the task is rethrown unchecked.
     */
    public void doWithTimeout(Runnable task, long timeoutMilliseconds, String name)
        throws InterruptedException, TimeoutException
    {
        ExecutorService executor = Executors.newSingleThreadExecutor(new MyThreadFactory(name));
        try {
            Future<?> future = executor.submit(task);
            try {
                future.get(timeoutMilliseconds, TimeUnit.MILLISECONDS);
            } catch (ExecutionException e) {
                throw new RuntimeException(e.getCause());
            } catch (TimeoutException e) {
                future.cancel(true);
                throw e;
            }
        } finally {
            executor.shutdown();
        }
    }
}
