package com.valmevan.lestorage.model.device.bean;

import com.google.gson.annotations.SerializedName;

/**
 * A storage drive of the device: its shown name and its root path (e.g. "public/disk1/").
 */
public class DriveInfo {
    @SerializedName("name")
    private String name;
    @SerializedName("path")
    private String path;

    public String getName() {
        return name;
    }

    public String getPath() {
        return path;
    }
}
