/*
 * Read-only Gson model of one status poll; a key missing from the reply leaves its number at zero.
 */
package com.valmevan.lestorage.model.device.bean;

import com.google.gson.annotations.SerializedName;

/**
 * Live state of the device: temperature (°C), cpu and memory use (%), network speeds (bytes/s) and
 * uptime (s).
 */
public class DeviceStatusResp {
    @SerializedName("temperature")
    private int temperature;
    @SerializedName("cpu")
    private int cpu;
    @SerializedName("memory")
    private int memory;
    /**
     * Long rather than int, so rates past 2,147,483,647 bytes/s still fit.
     */
    @SerializedName("upload")
    private long upload;
    @SerializedName("download")
    private long download;
    /**
     * For example 90061 splits as 86400 + 3600 + 60 + 1: one day, hour, minute and second.
     */
    @SerializedName("uptime")
    private long uptime;

    public int getTemperature() {
        return temperature;
    }

    public int getCpu() {
        return cpu;
    }

    public int getMemory() {
        return memory;
    }

    public long getUpload() {
        return upload;
    }

    public long getDownload() {
        return download;
    }

    public long getUptime() {
        return uptime;
    }
}
