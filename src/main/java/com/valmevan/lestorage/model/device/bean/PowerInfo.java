package com.valmevan.lestorage.model.device.bean;

import com.google.gson.annotations.SerializedName;

/**
 * Battery of the device: level in percent and whether it is charging.
 */
public class PowerInfo {
    @SerializedName("level")
    private int level;
    @SerializedName("charging")
    private boolean charging;

    public int getLevel() {
        return level;
    }

    public boolean isCharging() {
        return charging;
    }
}
