package com.valmevan.lestorage.utils;

public class VerifyUtils {

    /**
     * SHA-256 of the text as lower-case hex.
     */
    public static String shaEncrypt(String text) {
        return HashingUtils.sha256(text);
    }
}
