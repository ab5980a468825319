package com.nortetix.aws;

import com.nortetix.exception.UserCanceledException;
import com.nortetix.io.Hostname;
import com.nortetix.io.HttpIOException;
import com.nortetix.io.IOUtils;
import com.nortetix.io.ProcessExecutionException;
import com.nortetix.io.ProcessUtils;
import com.nortetix.net.LocalhostLookup;
import com.nortetix.shared.StringUtils;

import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.InetAddress;
import java.net.URL;
import java.net.UnknownHostException;
import java.util.logging.Level;
import java.util.logging.Logger;

public class InstanceMetadata {
    private static final Logger log = Logger.getLogger(InstanceMetadata.class.getName());

    /**
     * Any IOException, whether a connect timeout, refused connection or HTTP error status, gives
     * false; a successful read of the root path gives true.
     */
    public static boolean isEC2Instance() {
        try {
            getInfoForPath("/");
            return true;
        } catch (IOException e) {
            return false;
        }
    }

    public static String getInfoForPath(String path) throws IOException {
        HttpURLConnection conn = (HttpURLConnection) new URL("http", "169.254.169.254", 80, path
        ).openConnection();
        // Only the connect timeout is set, so a host with no metadata endpoint fails after about
        // one second instead of the platform default.
        conn.setConnectTimeout(1000);
        try {
            return IOUtils.urlConnectionAsString(conn);
        } catch (IOException e) {
            // What IOUtils.rethrowHttpException builds from the failure and the connection is
            // thrown in place of e; getIamRole relies on it being an HttpIOException when it needs
            // the status code.
            throw IOUtils.rethrowHttpException(e, conn);
        }
    }

    public static String getAwsAccountNumber() throws IOException {
        // Takes the text between the ARN prefix and the next colon, so
        // "arn:aws:iam::123456789012:instance-profile/x" gives "123456789012". It gives null when
        // the prefix is absent.
        return StringUtils.textBetween(getInfoForPath("/latest/meta-data/iam/info"), "\"InstanceProfileArn\" : \"arn:aws:iam::", ":").orElse(null);
    }

    /**
     * Gets the IAM role of this instance from the instance metadata.
     *
     * @return The IAM role, if this instance has one
     * @throws IOException If there was an error getting the IAM role
     */
    public static String getIamRole() throws IOException {
        try {
            return getInfoForPath("/latest/meta-data/iam/security-credentials/");
        } catch (HttpIOException e) {
            // A 404 can mean either no role or no metadata service at all, so the base metadata
            // path is probed to tell them apart.
            if (e.getResponseCode() == 404) {
                try {
                    getInfoForPath("/latest/meta-data/");
                } catch (IOException ex) {
                    // The base path also failed, so the original error is rethrown rather than
                    // blaming a missing role.
                    throw e;
                }
                throw new IOException("This instance or function does not have an IAM role attached to it. Check the AWS console and make sure that it has a valid " +
                        "role attached to it, then try again.", e);
            } else {
                throw e;
            }
        }
    }

    public static String getPublicIPv4() throws IOException {
        return getInfoForPath("/latest/meta-data/public-ipv4");
    }

    public static String getInstanceId() throws IOException {
        return getInfoForPath("/latest/meta-data/instance-id");
    }

    public static String getInstanceProfileArn() throws IOException {
        // Unlike getAwsAccountNumber, this takes the whole quoted value up to the closing quote,
        // returning the full ARN or null.
        return StringUtils.textBetween(getInfoForPath("/latest/meta-data/iam/info/"), "\"InstanceProfileArn\" : \"", "\"").orElse(null);
    }

    /**
     * Filled only on the validating path; once set, later validating calls return it with no new
     * DNS checks.
     */
    private static String cachedPublicHostname = null;

    public static String getPublicHostname(boolean validate) {
        if (isEC2Instance()) {
            try {
                // Fetched on every call, even when the cache is already set, so a metadata failure
                // here still leads to the IOException fallback.
                String rawHostname = getInfoForPath("/latest/meta-data/public-hostname");
                if (validate) {
                    if (cachedPublicHostname == null) {
                        //First, try getting hostname from OS command
                        try {
                            // Line breaks in the command output are stripped so the name can be
                            // resolved.
                            String potentialPublicHostname = new String(ProcessUtils.doShellCommand(new String[]{"hostname"}, null, null)).replace("\n", "").replace("\r", "");
                            if (validateDnsName(potentialPublicHostname, "OS hostname")) {
                                cachedPublicHostname = potentialPublicHostname;
                            }
                        } catch (ProcessExecutionException e) {
                            log.log(Level.WARNING, "Could not execute the hostname OS function; will fall back to built-in Java functions", e);
                        } catch (UserCanceledException e) {
                            log.log(Level.WARNING, "User canceled while attempting to get public hostname; will fall back to getCanonicalHostName instead", e);
                            // Restores the interrupt flag so callers can still see the
                            // cancellation after this fallback.
                            Thread.currentThread().interrupt();
                        }

                        //Try getting host name from InetAddress.getLocalhost
                        if (cachedPublicHostname == null) {
                            try {
                                InetAddress localHost = InetAddress.getLocalHost();
                                String potentialPublicHostname = localHost.getCanonicalHostName();
                                if (validateDnsName(potentialPublicHostname, "Canonical hostname")) {
                                    cachedPublicHostname = potentialPublicHostname;
                                }
                            } catch (UnknownHostException e) {
                                log.log(Level.WARNING, "Could not call InetAddress.getLocalhost; using 127.0.0.1", e);
                            }
                        }

                        //Just use this (raw) hostname if all else fails
                        if (cachedPublicHostname == null && !StringUtils.isEmpty(rawHostname)) {
                            cachedPublicHostname = rawHostname;
                            log.info("No valid hostname could be found; will use the raw public host address '" + cachedPublicHostname + "' from the instance metadata.");
                        }

                        //Just use IP address if all else fails
                        if (cachedPublicHostname == null) {
                            // If this metadata call fails, its IOException goes to the catch below
                            // and the cache stays null.
                            cachedPublicHostname = getPublicIPv4();
                            log.info("No valid hostname could be found; will use the raw IP address '" + cachedPublicHostname + "' from the instance metadata.");
                        }
                    }

                    return cachedPublicHostname;
                } else {
                    return rawHostname;
                }
            } catch (IOException e) {
                log.log(Level.WARNING, "Could not get EC2 hostname; will use traditional hostname lookup process.");
                // Used when any metadata read in the EC2 branch fails.
                return Hostname.getPublicHostname();
            }
        } else {
            return LocalhostLookup.getLocalhostName();
        }
    }

    private static boolean validateDnsName(String hostnameCandidate, String source) {
        String publicAddress;
        try {
            // Each candidate costs one metadata request. Without the public IP there is nothing to
            // compare against, so the candidate is rejected.
            publicAddress = getPublicIPv4();

        } catch (IOException e) {
            log.log(Level.WARNING, "Could not get public IP address; validation cannot proceed.", e);
            return false;
        }
        try {
            InetAddress[] inetAddresses = InetAddress.getAllByName(hostnameCandidate);
            for (InetAddress inetAddress : inetAddresses) {
                if (inetAddress.getHostAddress().equals(publicAddress)) {
                    log.info("Hostname '" + hostnameCandidate + "' from " + source + " is reachable via DNS; will use that as public hostname.");
                    return true;
                } else {
                    log.info("Hostname '" + hostnameCandidate + "' from " + source + " does not resolve to public IP address of " + publicAddress);
                }
            }
            return false;

        } catch (UnknownHostException e) {
            // A name that does not resolve at all is rejected rather than allowed to end the
            // hostname search.
            log.log(Level.WARNING, "Hostname '" + hostnameCandidate + " from " + source + " is not a valid DNS name.");
            return false;
        }
    }
}
