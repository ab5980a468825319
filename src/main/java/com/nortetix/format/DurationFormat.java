package com.nortetix.format;

import java.text.FieldPosition;
import java.text.Format;
import java.text.ParsePosition;

import org.jetbrains.annotations.NotNull;

/**
 * A custom {@link Format} implementation for formatting durations (in milliseconds)
 * into human-readable strings. For example, durations are displayed in terms like
 * "3 minutes" or "2 years".
 * <p>
 * Example usage:
 * <pre>
 * Format durationFormat = new DurationFormat();
 * System.out.println(durationFormat.format(5_000));      // "5 seconds"
 * System.out.println(durationFormat.format(120_000));   // "2 minutes"
 * </pre>
 * This class supports formatting only; parsing is not implemented.
 */
public class DurationFormat extends Format {

    // Constants for time units in milliseconds.
    private static final long SECOND = 1000;
    private static final long MINUTE = 60 * SECOND;
    private static final long HOUR = 60 * MINUTE;
    private static final long DAY = 24 * HOUR;
    private static final long WEEK = 7 * DAY;
    /**
     * With 30-day months, 12 months is 360 days, so durations from 360 to 364 days print as "12
     * months" before YEAR is reached.
     */
    private static final long MONTH = 30 * DAY; // Approximate.
    private static final long YEAR = 365 * DAY; // Approximate.

    /**
     * Formats a given duration (in milliseconds) into a string by selecting the most significant
     * time unit (e.g., years, months, weeks, etc.) and appending the corresponding unit name.
     * <p>
     * For example, a duration of 5,000 milliseconds might be formatted as "5 seconds", and a
     * duration of 120,000 milliseconds as "2 minutes". Negative durations will have " ago"
     * appended to the formatted string.
     * </p>
     *
     * @param obj        the object to format (expected to be a {@link Number} representing milliseconds)
     * @param toAppendTo a {@link StringBuffer} onto which the formatted duration is appended
     * @param pos        a field position (unused)
     * @return the {@link StringBuffer} with the duration appended
     * @throws IllegalArgumentException if {@code obj} is not a {@link Number}
     */
    @Override
    public StringBuffer format(Object obj, @NotNull StringBuffer toAppendTo, @NotNull FieldPosition pos) {
        if (!(obj instanceof Number)) {
            throw new IllegalArgumentException("DurationFormat: expected Number (milliseconds), got " +
                    (obj == null ? "null" : obj.getClass().getName()));
        }
        // Fractional inputs are truncated toward zero, so 1500.9 becomes 1500 milliseconds.
        long millis = ((Number) obj).longValue();
        boolean past = millis < 0;
        millis = Math.abs(millis);

        long value;
        String unit;

        // Units are tested from largest to smallest, and the quotient is truncated. So 90,000 ms
        // prints "1 minute" and 47 hours prints "1 day".
        if (millis >= YEAR) {
            value = millis / YEAR;
            unit = "year";
        } else if (millis >= MONTH) {
            value = millis / MONTH;
            unit = "month";
        } else if (millis >= WEEK) {
            value = millis / WEEK;
            unit = "week";
        } else if (millis >= DAY) {
            value = millis / DAY;
            unit = "day";
        } else if (millis >= HOUR) {
            value = millis / HOUR;
            unit = "hour";
        } else if (millis >= MINUTE) {
            value = millis / MINUTE;
            unit = "minute";
        } else {
            // Anything under one second gives "0 seconds", because 0 is not 1 and so takes the
            // plural.
            value = millis / SECOND;
            unit = "second";
        }

        // Pluralize the unit if more than one.
        toAppendTo.append(value).append(" ").append(unit).append(value == 1 ? "" : "s");

        // The sign was dropped above, so -120,000 ms becomes "2 minutes ago".
        if (past) {
            toAppendTo.append(" ago");
        }

        return toAppendTo;
    }

    /**
     * Parsing is not supported by this implementation.
     *
     * @param source the source string to parse
     * @param pos    the parse position
     * @return nothing
     * @throws UnsupportedOperationException always, as parsing is not implemented
     */
    @Override
    public Object parseObject(String source, @NotNull ParsePosition pos) {
        // Format.parseObject(String) delegates to this method, so it throws as well.
        throw new UnsupportedOperationException("DurationFormat.parseObject not supported");
    }
}
