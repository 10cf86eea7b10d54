package com.valmevan.lestorage.model.device.bean;

import com.google.gson.annotations.SerializedName;

/**
 * Safebox state (0 is open for this session) and the hint set with its key.
 */
public class SafeBoxInfo {
    @SerializedName("state")
    private int state;
    @SerializedName("hint")
    private String hint;

    public int getState() {
        return state;
    }

    public String getHint() {
        return hint;
    }
}
