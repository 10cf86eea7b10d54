/*
 * Key names for SharedPreferences entries. Each value is the same text as its constant name, and
 * changing a value would leave data already stored under the old key unreadable.
 */
package com.valmevan.lestorage.constant;

public class SharedPreferencesKeys {
    public static final String KEY_AGREE_PRIVACY_POLICY = "KEY_AGREE_PRIVACY_POLICY";
    public static final String KEY_DEVICE_SN = "KEY_DEVICE_SN";
    public static final String KEY_LAN_IP = "KEY_LAN_IP";
    public static final String KEY_POWER_LOW_DIALOG = "KEY_POWER_LOW_DIALOG";
    public static final String LENOVO_UID = "LENOVO_UID";
    public static final String MUSIC_PLAYER_MODE = "MUSIC_PLAYER_MODE";
    public static final String SHOW_TIP_HDMI = "SHOW_TIP_HDMI";
}
