package com.valmevan.lestorage.model.device.bean.usbdisk;

import com.google.gson.annotations.SerializedName;

import java.util.ArrayList;

/**
 * The USB (type-C disk) mode: whether it is set up, busy, on (mode "1"), its file system type and
 * size (e.g. "64GB"), and the disk it shows (path, info).
 */
public class UsbMode {
    @SerializedName("set")
    private boolean set;
    @SerializedName("busy")
    private boolean busy;
    @SerializedName("mode")
    private String mode;
    @SerializedName("type")
    private String type;
    @SerializedName("size")
    private String size;
    @SerializedName("path")
    private String path;
    @SerializedName("info")
    private ArrayList<SpaceInfo> info;

    public boolean isSet() {
        return set;
    }

    public boolean isBusy() {
        return busy;
    }

    public String getMode() {
        return mode;
    }

    public void setMode(String mode) {
        this.mode = mode;
    }

    public String getType() {
        return type;
    }

    public String getSize() {
        return size;
    }

    public String getPath() {
        return path;
    }

    public ArrayList<SpaceInfo> getInfo() {
        return info;
    }
}
