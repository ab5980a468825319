package com.nortetix.fmkit;

import org.jetbrains.annotations.Nullable;

public class PluginUtils {

    /**
     * FileMaker's idea of a boolean in text: "1", "true" and "yes" are true, "0", "false" and
     * "no" are false; an empty or other value gives defaultValue.
     */
    public static boolean booleanForString(@Nullable String value, boolean defaultValue) {
        if (value == null) {
            return defaultValue;
        }
        return switch (value.trim().toLowerCase()) {
            case "1", "true", "yes" -> true;
            case "0", "false", "no" -> false;
            default -> defaultValue;
        };
    }
}
