package com.valmevan.lestorage.model.device.bean;

import com.google.gson.annotations.SerializedName;

/**
 * A redundant-file clean task: state 8 is done, -1 failed; total files and length bytes removed.
 */
public class RedundantTaskResp {
    @SerializedName("state")
    private int state;
    @SerializedName("total")
    private long total;
    @SerializedName("length")
    private long length;

    public int getState() {
        return state;
    }

    public long getTotal() {
        return total;
    }

    public long getLength() {
        return length;
    }
}
