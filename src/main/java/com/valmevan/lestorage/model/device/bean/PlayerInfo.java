/*
 * Gson-mapped snapshot of the device player; keys absent from the reply leave numbers at zero,
 * strings null and mute false.
 */
package com.valmevan.lestorage.model.device.bean;

import com.google.gson.annotations.SerializedName;

/**
 * The device's HDMI player: what plays (path, name), status 1 playing, positions in seconds,
 * volume 0-100 and mute.
 */
public class PlayerInfo {
    @SerializedName("path")
    private String path;
    @SerializedName("name")
    private String name;
    @SerializedName("status")
    private int status;
    /**
     * Text status given alongside the numeric status code.
     */
    @SerializedName("status_info")
    private String statusInfo;
    @SerializedName("position")
    private long position;
    /**
     * Together with position this gives progress: 90 of 360 seconds is 90 / 360 = 25%; a duration
     * of 0 gives no usable ratio.
     */
    @SerializedName("duration")
    private long duration;
    @SerializedName("volume")
    private int volume;
    @SerializedName("mute")
    private boolean mute;

    public String getPath() {
        return path;
    }

    public String getName() {
        return name;
    }

    public int getStatus() {
        return status;
    }

    public String getStatusInfo() {
        return statusInfo;
    }

    public long getPosition() {
        return position;
    }

    public long getDuration() {
        return duration;
    }

    public int getVolume() {
        return volume;
    }

    public boolean isMute() {
        return mute;
    }
}
