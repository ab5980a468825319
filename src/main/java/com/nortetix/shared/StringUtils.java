package com.nortetix.shared;

import org.jetbrains.annotations.Nullable;

import java.util.Optional;

public class StringUtils {

    public static boolean isEmpty(@Nullable String s) {
        return isEmpty(s, false);
    }

    /**
     * With trim set, a string of only white space counts as empty too.
     */
    public static boolean isEmpty(@Nullable String s, boolean trim) {
        return s == null || (trim ? s.trim() : s).isEmpty();
    }

    /**
     * Joins the items' string forms with the delimiter between them.
     */
    public static String join(String delimiter, Object[] items) {
        StringBuilder result = new StringBuilder();
        for (Object item : items) {
            if (!result.isEmpty()) {
                result.append(delimiter);
            }
            result.append(item);
        }
        return result.toString();
    }

    /**
     * The text before the first occurrence of marker. When marker is absent, the whole text is
     * returned if wholeIfMissing is set, otherwise an empty string.
     */
    public static String textBefore(String text, String marker, boolean wholeIfMissing) {
        int index = text.indexOf(marker);
        if (index == -1) {
            return wholeIfMissing ? text : "";
        }
        return text.substring(0, index);
    }

    /**
     * The text between the first start marker and the next end marker after it, if both occur.
     */
    public static Optional<String> textBetween(@Nullable String text, String start, String end) {
        if (text == null) {
            return Optional.empty();
        }
        int from = text.indexOf(start);
        if (from == -1) {
            return Optional.empty();
        }
        from += start.length();
        int to = text.indexOf(end, from);
        return to == -1 ? Optional.empty() : Optional.of(text.substring(from, to));
    }

    /**
     * Cuts the text down to at most maxLength characters.
     */
    public static String truncate(@Nullable String text, int maxLength) {
        if (text == null || text.length() <= maxLength) {
            return text;
        }
        return text.substring(0, maxLength);
    }
}
