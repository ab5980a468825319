package com.nortetix.thread;

import java.util.concurrent.ThreadFactory;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * Makes daemon threads named after the pool, so that they show up clearly in thread dumps and
 * do not keep the JVM alive.
 */
public class MyThreadFactory implements ThreadFactory {
    private final String name;
    private final AtomicInteger count = new AtomicInteger();

    public MyThreadFactory(String name) {
        this.name = name;
    }

    @Override
    public Thread newThread(Runnable runnable) {
        Thread thread = new Thread(runnable, name + " " + count.incrementAndGet());
        thread.setDaemon(true);
        return thread;
    }
}
