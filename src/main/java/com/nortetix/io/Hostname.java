package com.nortetix.io;

import com.nortetix.exception.CanceledException;

import java.io.IOException;
import java.net.InetAddress;
import java.net.UnknownHostException;
import java.util.Arrays;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * Utility class for determining the public hostname of a server.
 * <p>
 * This implementation runs the operating system's {@code hostname} command and looks that name
 * up via DNS. If the name resolves to the same address as the local host, that name is returned.
 * Otherwise the canonical hostname of the local host is used.
 */
public class Hostname {
    private static final Logger log = Logger.getLogger(Hostname.class.getName());

    /**
     * Cached after the first call, including fallback values, and never recomputed.
     */
    private static String publicHostname;

    /**
     * Gets the public hostname of the server. The result is the operating system hostname if it
     * resolves via DNS to the local host address, otherwise the canonical hostname of the local host.
     * If the local host cannot be determined at all, '127.0.0.1' is given instead.
     * <p>
     * This method is not synchronized, which might at most mean that the lookup is
     * performed twice.
     */
    public static String getPublicHostname() {
        if (publicHostname == null) {
            publicHostname = _getPublicHostname();
        }
        return publicHostname;
    }

    private static String _getPublicHostname() {
        InetAddress localhost;
        try {
            localhost = InetAddress.getLocalHost();
        } catch (UnknownHostException e) { /* should really never happen */
            log.log(Level.WARNING, "Could not call InetAddress.getLocalhost; using 127.0.0.1", e);
            return "127.0.0.1";
        }

        try {
            // Line breaks are stripped from the command output before the DNS lookup. The bytes
            // are decoded with the platform default charset.
            String osHostname = new String(ProcessUtils.doShellCommand(new String[]{"hostname"}, null, null)).
                    replace("\n", "").replace("\r", "");
            InetAddress[] dnsLookups = InetAddress.getAllByName(osHostname);
            for (InetAddress dnsLookup : dnsLookups) {
                // A match on any one of the resolved addresses is enough.
                if (Arrays.equals(dnsLookup.getAddress(), localhost.getAddress())) {
                    log.info("Operating system hostname '" + osHostname + "' is reachable via DNS; will use that as public hostname.");
                    return osHostname;
                }
            }
        } catch (ProcessExecutionException e) {
            log.log(Level.WARNING, "Could not execute the hostname OS function; will fall back to built-in Java functions", e);
        } catch (CanceledException e) {
            log.log(Level.WARNING, "User canceled while attempting to call os hostname function; will fall back to getCanonicalHostName instead", e);
            // Restores the interrupt flag so callers can still see the cancellation. The method
            // then falls back as usual.
            Thread.currentThread().interrupt();
        } catch (IOException e) {
            log.log(Level.WARNING, "Could not run a DNS lookup; will fall back to built-in Java functions", e);
        }

        // Also reached when the hostname resolves but none of its addresses matches the local
        // host.
        String result = localhost.getCanonicalHostName();
        log.info("Canonical hostname returns '" + result + "'; will use that for public hostname");
        return result;
    }
}
