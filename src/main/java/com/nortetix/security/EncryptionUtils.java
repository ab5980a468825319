/*
 * Wraps the JDK digest and HMAC classes in static helpers that return raw bytes and turn checked
 * security exceptions into IllegalStateException, plus hex output for those bytes.
 */
package com.nortetix.security;

import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.security.MessageDigest;
import java.util.HexFormat;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

public class EncryptionUtils {

    public static byte[] generateMD5Hash(byte[] data) {
        return digest("MD5", data);
    }

    public static byte[] sha256(byte[] data) {
        return digest("SHA-256", data);
    }

    /**
     * HMAC of the UTF-8 bytes of data with the key, in the given algorithm (HmacSHA1,
     * HmacSHA256).
     */
    public static byte[] hmac(String algorithm, byte[] key, String data) {
        try {
            Mac mac = Mac.getInstance(algorithm);
            mac.init(new SecretKeySpec(key, algorithm));
            // The string is encoded as UTF-8 before signing, so the same text always gives the
            // same MAC for a given key.
            return mac.doFinal(data.getBytes(StandardCharsets.UTF_8));
        } catch (GeneralSecurityException e) {
            // Unchecked so callers need no catch; an unknown algorithm name passed to hmac also
            // ends here.
            throw new IllegalStateException(e);
        }
    }

    public static byte[] hmacSha256(byte[] key, String data) {
        return hmac("HmacSHA256", key, data);
    }

    /**
     * Lower-case hex digits.
     */
    public static String toHex(byte[] data) {
        // Two digits per byte, so a 32-byte SHA-256 digest gives 64 characters.
        return HexFormat.of().formatHex(data);
    }

    private static byte[] digest(String algorithm, byte[] data) {
        try {
            return MessageDigest.getInstance(algorithm).digest(data);
        } catch (GeneralSecurityException e) {
            throw new IllegalStateException(e);
        }
    }
}
