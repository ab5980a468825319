package com.nortetix.infrastructure;

import java.util.Locale;

public class Platform {
    private static final String OS_NAME = System.getProperty("os.name", "").toLowerCase(Locale.US);

    public static boolean isMac() {
        return OS_NAME.startsWith("mac");
    }

    public static boolean isWin() {
        return OS_NAME.startsWith("windows");
    }

    public static boolean isLin() {
        return OS_NAME.startsWith("linux");
    }
}
