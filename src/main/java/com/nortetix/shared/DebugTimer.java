package com.nortetix.shared;

import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * Logs how long the steps of a piece of work take: each markTime logs the time since the last
 * mark, and close logs the total. With detailed logging off, the lines are logged at FINE.
 */
public class DebugTimer implements AutoCloseable {
    private static final Logger log = Logger.getLogger(DebugTimer.class.getName());

    private final String description;
    private final Level level;
    private final long start = System.nanoTime();
    private long last = start;

    public DebugTimer(String description, boolean detailedLogging) {
        this.description = description;
        this.level = detailedLogging ? Level.INFO : Level.FINE;
        log.log(level, description);
    }

    public void markTime(String step) {
        long now = System.nanoTime();
        log.log(level, step + " (" + (now - last) / 1_000_000 + " ms)");
        last = now;
    }

    @Override
    public void close() {
        log.log(level, description + " done in " + (System.nanoTime() - start) / 1_000_000 + " ms");
    }
}
