package com.nortetix.format;

import java.time.Instant;
import java.time.format.DateTimeParseException;
import java.util.Date;

/**
 * Reads the ISO 8601 UTC timestamps AWS gives, such as 2024-05-01T12:30:00.000Z.
 */
public class UTCTimestampFormat {
    public Date parse(String text) {
        try {
            return Date.from(Instant.parse(text));
        } catch (DateTimeParseException e) {
            throw new IllegalArgumentException("Not a UTC timestamp: " + text, e);
        }
    }
}
