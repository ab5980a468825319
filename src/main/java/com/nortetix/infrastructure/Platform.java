/*
 * Decides once, at class load, which operating system the JVM runs on from os.name, and offers
 * checks against that result.
 */
package com.nortetix.infrastructure;

import java.util.Locale;

/**
 * The operating system this JVM runs on.
 */
public enum Platform {
    mac, windows, linux, other;

    /**
     * A missing os.name gives "" and so other; "Mac OS X" lower-cased becomes "mac os x" and
     * matches mac.
     */
    public static final Platform current = detect(System.getProperty("os.name", "").toLowerCase(Locale.US));

    private static Platform detect(String osName) {
        if (osName.startsWith("mac")) return mac;
        if (osName.startsWith("windows")) return windows;
        if (osName.startsWith("linux")) return linux;
        return other;
    }

    public static boolean isMac() {
        return current == mac;
    }

    public static boolean isWin() {
        return current == windows;
    }

    public static boolean isLin() {
        return current == linux;
    }
}
