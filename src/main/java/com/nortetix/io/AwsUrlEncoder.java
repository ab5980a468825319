package com.nortetix.io;

import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;

/**
 * Percent-encoding as AWS signatures need it: everything but A-Z a-z 0-9 - _ . ~ is encoded,
 * a space as %20.
 */
public class AwsUrlEncoder {
    public static String encode(String s) {
        return URLEncoder.encode(s, StandardCharsets.UTF_8).replace("+", "%20").replace("*", "%2A").replace("%7E", "~");
    }
}
