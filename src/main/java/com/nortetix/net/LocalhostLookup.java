package com.nortetix.net;

import java.net.InetAddress;
import java.net.UnknownHostException;

public class LocalhostLookup {
    /**
     * This machine's canonical host name, or "localhost" when it cannot be found.
     */
    public static String getLocalhostName() {
        try {
            return InetAddress.getLocalHost().getCanonicalHostName();
        } catch (UnknownHostException e) {
            return "localhost";
        }
    }
}
