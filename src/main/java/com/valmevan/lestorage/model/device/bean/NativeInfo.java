package com.valmevan.lestorage.model.device.bean;

import com.google.gson.annotations.SerializedName;

/**
 * Offline (native) login state: native_mode 1 is on; pass_md_at is when its password was last set
 * (0 = never).
 */
public class NativeInfo {
    @SerializedName("native_mode")
    private int nativeMode;
    @SerializedName("pass_md_at")
    private long passMdAt;

    public int getNativeMode() {
        return nativeMode;
    }

    public long getPassMdAt() {
        return passMdAt;
    }
}
