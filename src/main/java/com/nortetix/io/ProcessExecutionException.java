package com.nortetix.io;

/**
 * A process ended with a non-zero exit status.
 */
public class ProcessExecutionException extends Exception {
    private final int exitStatus;

    public ProcessExecutionException(String message, int exitStatus) {
        super(message);
        this.exitStatus = exitStatus;
    }

    public int getExitStatus() {
        return exitStatus;
    }
}
