package com.valmevan.lestorage.model.device.bean.usbdisk;

import com.google.gson.annotations.SerializedName;
import com.valmevan.lestorage.model.device.bean.DiskInfoRespData;

/**
 * An external disk or SD card on the device: name, root path and space.
 */
public class SpaceInfo {
    @SerializedName("name")
    private String name;
    @SerializedName("path")
    private String path;
    @SerializedName("space")
    private DiskInfoRespData.Space space = new DiskInfoRespData.Space();

    public String getName() {
        return name;
    }

    public String getPath() {
        return path;
    }

    public DiskInfoRespData.Space getSpace() {
        return space;
    }
}
