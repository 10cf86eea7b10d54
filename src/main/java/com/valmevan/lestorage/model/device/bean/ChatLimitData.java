package com.valmevan.lestorage.model.device.bean;

import com.google.gson.annotations.SerializedName;

/**
 * How many AI audio tasks may run (limit) and how many are running (progress).
 */
public class ChatLimitData {
    @SerializedName("limit")
    private int limit;
    @SerializedName("progress")
    private int progress;

    public int getLimit() {
        return limit;
    }

    public int getProgress() {
        return progress;
    }
}
