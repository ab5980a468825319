/*
 * Runs a function over each stream element on the given executor and yields a stream of the
 * results in the order the tasks finish. The accumulator starts one task per element, and each
 * task's completion handler puts its result, or a marker, into a blocking queue that belongs to
 * this collector instance. The finisher's stream takes exactly as many items from that queue as
 * tasks were started, blocking until each one arrives. A failed task makes the stream rethrow that
 * task's error when its marker is reached.
 */
package com.nortetix.thread;

import com.nortetix.core.ExceptionCoreUtils;

import java.util.ArrayList;
import java.util.List;
import java.util.Optional;
import java.util.Set;
import java.util.Spliterator;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.atomic.AtomicReference;
import java.util.function.BiConsumer;
import java.util.function.BinaryOperator;
import java.util.function.Consumer;
import java.util.function.Function;
import java.util.function.Supplier;
import java.util.logging.Level;
import java.util.logging.Logger;
import java.util.stream.Collector;
import java.util.stream.Stream;
import java.util.stream.StreamSupport;

public class StartThreads<In, Out> implements Collector<In, List<CompletableFuture<Out>>, Stream<Out>> {

    private static final Logger log = Logger.getLogger(StartThreads.class.getName());

    private final Function<In, Out> function;
    private final ExecutorService executor;

    /**
     * Completion handlers add here and the finisher's stream takes from here, so results leave in
     * finishing order, not input order.
     */
    private final BlockingQueue<Object> queue = new LinkedBlockingQueue<>();

    /**
     * Identity-compared markers: ERROR stands for a failed task, and EMPTY stands for a null
     * result, which a LinkedBlockingQueue cannot hold.
     */
    private static final Object ERROR = new Object();
    private static final Object EMPTY = new Object();

    /**
     * Holds the error of the most recent failed task; a later failure replaces an earlier one.
     */
    private final AtomicReference<Throwable> throwableRef = new AtomicReference<>();

    public StartThreads(Function<In, Out> function, ExecutorService executor) {
        this.function = function;
        this.executor = executor;
    }

    @Override
    public Supplier<List<CompletableFuture<Out>>> supplier() {
        return ArrayList::new;
    }

    @Override
    public BiConsumer<List<CompletableFuture<Out>>, In> accumulator() {
        // Each element is handed to ThreadUtil.supplyAsync at once, so its work starts while the
        // source stream is still being collected; the future is kept only so the finisher knows
        // how many results to wait for.
        return (objects, t) -> objects.add(ThreadUtil.supplyAsync(() -> {
            return function.apply(t);
        }, executor).whenComplete((out, throwable) -> {
            if (throwable != null) {
                // The error is stored before the ERROR marker is queued, so the reader that takes
                // the marker can find it.
                throwableRef.set(throwable);
                queue.add(ERROR);
            } else if (out == null) {
                queue.add(EMPTY);
            } else {
                queue.add(out);
            }
        }));
    }

    @Override
    public BinaryOperator<List<CompletableFuture<Out>>> combiner() {
        // Only the number of futures matters to the finisher, so joining two lists by appending is
        // enough.
        return (left, right) -> {
            left.addAll(right);
            return left;
        };
    }

    @Override
    public Function<List<CompletableFuture<Out>>, Stream<Out>> finisher() {
        return futures -> {
            Spliterator<Out> result = new Spliterator<Out>() {

                int resultCount = 0;

                @Override
                public boolean tryAdvance(Consumer<? super Out> action) {
                    // The stream ends after one item per started task; for example, with three
                    // tasks the fourth call returns false without touching the queue.
                    if (resultCount == futures.size()) {
                        return false;
                    }
                    try {
                        log.finer("Waiting for next item from queue...");
                        // Blocks until some task finishes; with no tasks started this point is
                        // never reached.
                        Object item = queue.take();

                        if (item == ERROR) {
                            // The stored error is rethrown unchanged, so the consumer sees the
                            // task's original exception.
                            Optional.ofNullable(throwableRef.get())
                                .ifPresentOrElse(throwable -> {throw ExceptionCoreUtils.rethrowUnchecked(throwable);}, () -> {
                                    throw new RuntimeException("Encountered ERROR in queue, but there was no exception stored");
                                });

                        } else if (item == EMPTY) {
                            log.finer("Received empty item from queue");
                            // The EMPTY marker becomes null again, so consumers still receive one
                            // element per task.
                            action.accept(null);
                        } else {
                            if (log.isLoggable(Level.FINER)) {
                                log.finer("Received item from queue: "+ item);
                            }
                            //noinspection unchecked
                            action.accept((Out) item);
                        }
                        resultCount++;
                        return true;
                    } catch (InterruptedException e) {
                        throw new RuntimeException(e);
                    }
                }

                @Override
                public Spliterator<Out> trySplit() {
                    // No splitting: the queue is drained one item at a time by a single consumer.
                    return null;
                }

                @Override
                public long estimateSize() {
                    return futures.size();
                }

                @Override
                public int characteristics() {
                    return 0;
                }
            };
            return StreamSupport.stream(result, false);
        };
    }

    @Override
    public Set<Characteristics> characteristics() {
        // Not CONCURRENT: each container is a plain ArrayList, so a parallel stream must give
        // every thread its own and join them with the combiner.
        return Set.of(Characteristics.UNORDERED);
    }
}
