package com.valmevan.lestorage.model.device.bean;

import com.google.gson.annotations.SerializedName;

/**
 * A Wi-Fi network the device sees.
 */
public class WifiBean {
    @SerializedName("ssid")
    private String ssid;

    public String getSsid() {
        return ssid;
    }
}
