/*
 * Builds a random alphanumeric id, a short signature of that id derived with HMAC-SHA256, and a
 * JSON command object carrying both, optionally with a Wi-Fi network's SSID and a password.
 */
package com.valmevan.lestorage.utils;

import android.net.wifi.ScanResult;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

import org.json.JSONException;
import org.json.JSONObject;

public class BLEUtils {
    private static final String TAG = "BLEUtils";
    private static final String ALGORITHM = "HmacSHA256";

    private static final String CHARACTERS = "abcdefghijklmnopqrstuvwxyzABCDEFGHIJKLMNOPQRSTUVWXYZ0123456789";

    /**
     * Each character is drawn independently from the 62 letters and digits; a length of 0 or less
     * yields an empty string.
     */
    public static String generateId(int length) {
        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < length; i++) {
            int index = (int) (Math.random() * CHARACTERS.length());
            sb.append(CHARACTERS.charAt(index));
        }
        return sb.toString();
    }

    /**
     * The signed text joins a fixed prefix, the id and the key, and it is keyed by the same key.
     * The result keeps hex characters 8 to 15 and 48 to 55 of the 64-character digest, 16 in all.
     * Any exception, such as a null key, makes it return the empty string.
     */
    public static String generateSign(String id, String key) {
        String result = "";
        try {
            String s = "FusionONE#"+id+"@"+key;
            String signature = calculateHMAC(s, key);
            result = signature.substring(8,16)+signature.substring(48,56);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return result;
    }

    private static String calculateHMAC(String data, String key) throws Exception {
        Mac mac = Mac.getInstance(ALGORITHM);
        SecretKeySpec secretKeySpec = new SecretKeySpec(key.getBytes(), ALGORITHM);
        mac.init(secretKeySpec);
        byte[] rawHmac = mac.doFinal(data.getBytes());
        // 十六进制编码
        StringBuilder hexString = new StringBuilder();
        // Each byte becomes two lowercase hex digits, with a leading zero for values below 0x10,
        // so a 32-byte digest gives 64 characters.
        for (byte b : rawHmac) {
            String hex = Integer.toHexString(0xFF & b);
            if (hex.length() == 1) {
                hexString.append('0');
            }
            hexString.append(hex);
        }
        return hexString.toString();
    }

    /**
     * The param object is added only when info is non-null, and its pass field holds the key
     * argument. If a JSONException occurs, the partly filled object is still returned.
     */
    public static String generateData(String id, String cmd,String sign, ScanResult info, String key) {
        JSONObject jsonObject = new JSONObject();
        try {
            jsonObject.put("id", id);
            jsonObject.put("cmd", cmd);
            jsonObject.put("sign", sign);
            if (info != null) {
                JSONObject param = new JSONObject();
                param.put("ssid", info.SSID);
                param.put("pass", key);
                jsonObject.put("param", param);
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return jsonObject.toString();
    }
}
