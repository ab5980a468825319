package com.nortetix.windows;

public class NoSuchRegistryEntryException extends Exception {
    public NoSuchRegistryEntryException(String message) {
        super(message);
    }
}
