/*
 * Drains an SQS queue into a local BlockingQueue from a fixed pool of worker threads. start sets
 * running and submits one collect loop per thread; each loop long-polls with a one-second wait,
 * drops message ids already in the shared, size-capped seenIds set, and puts new messages on the
 * queue, blocking when it is full. Receive failures are logged and retried after a second while
 * running stays true. shutdown clears running and stops the pool, so each loop ends after its
 * current receive or when interrupted.
 */
package com.nortetix.aws.sqs.util;

import com.nortetix.aws.Signer;
import com.nortetix.aws.sqs.Message;
import com.nortetix.aws.sqs.ReceiveMessage;
import com.nortetix.thread.MyThreadFactory;

import java.io.IOException;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * Receives messages from an SQS queue on several threads and puts them on a local queue. A
 * message id seen among the last dupeCheckSize messages is not put on the queue again.
 */
public class MessageCollector {
    private static final Logger log = Logger.getLogger(MessageCollector.class.getName());

    private final BlockingQueue<Message> queue;
    private final int threadCount;
    private final Signer signer;
    private final boolean encrypt;
    private final String queueUrl;
    /**
     * Shared by all worker threads and guarded by synchronizing on the set itself.
     */
    private final Set<String> seenIds;
    private ExecutorService threads;
    /**
     * Volatile so that workers see shutdown's write without taking the object's lock.
     */
    private volatile boolean running;

    public MessageCollector(BlockingQueue<Message> queue, int threadCount, int dupeCheckSize, Signer signer,
                            boolean encrypt, String queueUrl) {
        this.queue = queue;
        this.threadCount = threadCount;
        this.signer = signer;
        this.encrypt = encrypt;
        this.queueUrl = queueUrl;
        // Backed by an insertion-ordered LinkedHashMap whose removeEldestEntry drops the oldest id
        // once the size passes dupeCheckSize. With a size of 2, ids a, b, c leave only b and c, so
        // a seen again counts as new. Re-adding an id already present does not move it, so its age
        // counts from when it was first seen.
        this.seenIds = Collections.newSetFromMap(new LinkedHashMap<>() {
            @Override
            protected boolean removeEldestEntry(Map.Entry<String, Boolean> eldest) {
                return size() > dupeCheckSize;
            }
        });
    }

    public synchronized void start() {
        running = true;
        threads = Executors.newFixedThreadPool(threadCount, new MyThreadFactory("MessageCollector " + queueUrl));
        for (int i = 0; i < threadCount; i++) {
            threads.submit(this::collect);
        }
    }

    private void collect() {
        while (running) {
            try {
                // The one-second wait keeps each pass short, so a cleared running flag is noticed
                // soon after the receive returns.
                for (Message message : new ReceiveMessage(signer, encrypt, queueUrl, 1).call()) {
                    boolean isNew;
                    synchronized (seenIds) {
                        // add returns false for an id already held, and the lock makes the test
                        // and the insert a single step across threads.
                        isNew = seenIds.add(message.getMessageId());
                    }
                    if (isNew) {
                        // put blocks while the local queue is full, which pauses this thread's
                        // receiving; an interrupt here ends the loop through the catch below.
                        queue.put(message);
                    }
                }
            } catch (InterruptedException e) {
                return;
            } catch (IOException | RuntimeException e) {
                // Errors after shutdown are not logged, and the loop then exits at its while test.
                // The sleep keeps a failing endpoint from being polled in a tight loop.
                if (running) {
                    log.log(Level.WARNING, "Could not receive messages from " + queueUrl, e);
                    try {
                        Thread.sleep(1000);
                    } catch (InterruptedException interrupted) {
                        return;
                    }
                }
            }
        }
    }

    /**
     * Stops receiving. With interrupt, receives under way are interrupted; with wait, this waits
     * up to 30 seconds for the threads to end.
     */
    public synchronized void shutdown(boolean interrupt, boolean wait) {
        running = false;
        // Calling shutdown before start only clears the flag.
        if (threads == null) {
            return;
        }
        if (interrupt) {
            // shutdownNow interrupts the workers, so a blocked put or the error sleep returns at
            // once; plain shutdown lets each worker finish its current pass.
            threads.shutdownNow();
        } else {
            threads.shutdown();
        }
        if (wait) {
            try {
                threads.awaitTermination(30, TimeUnit.SECONDS);
            } catch (InterruptedException e) {
                // Restores the interrupt flag so the caller can still see it.
                Thread.currentThread().interrupt();
            }
        }
    }
}
