package com.valmevan.lestorage.model.device.bean;

import com.google.gson.annotations.SerializedName;

/**
 * Disk format progress: 0 idle, 1 running, 2 done, -1 failed.
 */
public class FormatStatus {
    @SerializedName("state")
    private int state;

    public int getState() {
        return state;
    }
}
