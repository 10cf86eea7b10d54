// Part of the stand-in for the sign-in SDK (com.lenovo.lsf.lenovoid.utility): an app's signing fingerprint.
package com.lenovo.lsf.lenovoid.utility;

import java.security.MessageDigest;

public final class SignatureUtil {
    private SignatureUtil() {
    }

    /** The lower-case hex MD5 of the signing certificate's bytes, or null. */
    public static String getSign(byte[] signature) {
        try {
            StringBuilder hex = new StringBuilder();
            for (byte b : MessageDigest.getInstance("MD5").digest(signature)) {
                hex.append(String.format("%02x", b));
            }
            return hex.toString();
        } catch (Exception e) {
            return null;
        }
    }
}
