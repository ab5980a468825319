package com.nortetix.misc.infrastructure;

import java.util.logging.LogRecord;
import java.util.logging.SimpleFormatter;

/**
 * A SimpleFormatter that formats one record at a time, so that handlers shared by many threads
 * never mix two records.
 */
public class SimpleFormatterThreadsafe extends SimpleFormatter {
    @Override
    public synchronized String format(LogRecord record) {
        return super.format(record);
    }
}
