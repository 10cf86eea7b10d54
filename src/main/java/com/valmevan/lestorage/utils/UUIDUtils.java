/*
 * Gives the app one persistent device id, generated once from build properties and the time,
 * hashed, then kept in shared preferences.
 */
package com.valmevan.lestorage.utils;

import android.os.Build;

import com.valmevan.lestorage.repository.database.SharedPreferencesHelper;

public class UUIDUtils {

    private final static String DEVICE_ID = "device_id";
    /**
     * A missing key reads as the empty default, so the first call creates and stores the id and
     * later calls return the stored one.
     */
    public static String getUuid() {
        String deviceId = (String) SharedPreferencesHelper.get(DEVICE_ID, "");
        if (EmptyUtils.isEmpty(deviceId)) {
            deviceId = createUUID();
            SharedPreferencesHelper.put(DEVICE_ID, deviceId);
        }
        return deviceId;
    }
    private static String createUUID(){
        // The current time makes each generation differ, so only the stored copy keeps the id
        // stable.
        String beforeHash = "1031" +
                Build.BOARD +
                Build.BRAND +
                Build.DEVICE +
                Build.DISPLAY +
                Build.HOST +
                Build.ID +
                Build.MANUFACTURER +
                Build.USER +
                Build.MODEL +
                Build.PRODUCT +
                Build.TAGS +
                Build.TYPE +
                System.currentTimeMillis();
        return VerifyUtils.shaEncrypt(beforeHash);
    }
}
