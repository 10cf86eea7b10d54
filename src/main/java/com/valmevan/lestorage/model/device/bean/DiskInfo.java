package com.valmevan.lestorage.model.device.bean;

import com.google.gson.annotations.SerializedName;

/**
 * Disk mode check: errno 0 is ready, 1 needs formatting.
 */
public class DiskInfo {
    @SerializedName("errno")
    private int errno;

    public int getErrno() {
        return errno;
    }
}
