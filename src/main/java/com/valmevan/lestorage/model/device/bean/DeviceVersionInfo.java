package com.valmevan.lestorage.model.device.bean;

import com.google.gson.annotations.SerializedName;

import java.util.ArrayList;

/**
 * A firmware update offered to the device: version, size in bytes, release time text, whether it
 * is forced, and the change log, tips and warnings shown before installing.
 */
public class DeviceVersionInfo {
    @SerializedName("version")
    private String version;
    @SerializedName("size")
    private long size;
    @SerializedName("time")
    private String time;
    @SerializedName("force")
    private boolean force;
    @SerializedName("log")
    private ArrayList<String> log;
    @SerializedName("tip")
    private ArrayList<String> tip;
    @SerializedName("warn")
    private ArrayList<String> warn;

    public String getVersion() {
        return version;
    }

    public long getSize() {
        return size;
    }

    public String getTime() {
        return time;
    }

    public boolean isForce() {
        return force;
    }

    public ArrayList<String> getLog() {
        return log;
    }

    public ArrayList<String> getTip() {
        return tip;
    }

    public ArrayList<String> getWarn() {
        return warn;
    }
}
