/*
 * Both hashes turn their input into UTF-8 bytes through bytes and format the result through toHex.
 * Any provider or key failure is rethrown as an unchecked IllegalStateException, so callers handle
 * no checked exceptions.
 */
package com.valmevan.lestorage.utils;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

/**
 * SHA-256 and HMAC-SHA256 as lower-case hex (64 characters). A null input is hashed as "".
 */
public class HashingUtils {

    public static String sha256(String data) {
        try {
            MessageDigest md = MessageDigest.getInstance("SHA-256");
            return toHex(md.digest(bytes(data)));
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    public static String hmacSha256(String data, String key) {
        try {
            Mac mac = Mac.getInstance("HmacSHA256");
            mac.init(new SecretKeySpec(bytes(key), "HmacSHA256"));
            return toHex(mac.doFinal(bytes(data)));
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    private static byte[] bytes(String s) {
        return (s == null ? "" : s).getBytes(StandardCharsets.UTF_8);
    }

    /**
     * Each byte is masked to 0-255 before formatting, so a byte of -1 prints as "ff" rather than a
     * sign-extended value. A 32-byte digest gives 64 characters.
     */
    static String toHex(byte[] bytes) {
        StringBuilder sb = new StringBuilder(bytes.length * 2);
        for (byte b : bytes) {
            sb.append(String.format("%02x", b & 0xFF));
        }
        return sb.toString();
    }
}
