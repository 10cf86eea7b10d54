/*
 * Gson-mapped, Serializable entry for a device file, also built locally from path, name and size.
 * Type checks compare the server type string ignoring case, and the formatted size and time go
 * through the app's Utils helpers. Because equality and hash use path alone, a path must not
 * change through setPath while the entry sits in a hash-based collection.
 */
package com.valmevan.lestorage.model.device.bean;

import com.google.gson.annotations.SerializedName;
import com.valmevan.lestorage.utils.Utils;

import java.io.Serializable;

/**
 * A file or folder on the device. Times are in seconds. type is "dir", "pic", "video", "audio",
 * "doc", "zip" or another server type name. Two files are equal when their paths are equal.
 */
public class OneOSFile implements Serializable {
    @SerializedName("fid")
    private String fid;
    @SerializedName("name")
    private String name;
    @SerializedName("path")
    private String path;
    /**
     * The folder that holds this entry.
     */
    @SerializedName("dir")
    private String dir;
    @SerializedName("type")
    private String type;
    @SerializedName("size")
    private long size;
    @SerializedName("ct_time")
    private long ctTime;
    @SerializedName("md_time")
    private long mdTime;
    @SerializedName("up_time")
    private long uptime;
    /**
     * When a photo or video was taken.
     */
    @SerializedName("st_time")
    private long stTime;
    /**
     * Not annotated, so Gson reads and writes it under the key selectEnable.
     */
    private boolean selectEnable = true;

    /**
     * Gson can use this constructor, so field initializers run and selectEnable starts true for
     * parsed entries.
     */
    public OneOSFile() {
    }

    /**
     * Leaves type null; "dir".equalsIgnoreCase(null) is false, so every isX check reports false
     * for such an entry.
     */
    public OneOSFile(String path, String name, long size) {
        this.path = path;
        this.name = name;
        this.size = size;
    }

    /**
     * Case-insensitive: "DIR" and "Dir" both count as folders.
     */
    public boolean isDirectory() {
        return "dir".equalsIgnoreCase(type);
    }

    public boolean isPicture() {
        return "pic".equalsIgnoreCase(type);
    }

    public boolean isVideo() {
        return "video".equalsIgnoreCase(type);
    }

    public boolean isAudio() {
        return "audio".equalsIgnoreCase(type);
    }

    public String getFmtSize() {
        return Utils.formatSize(size);
    }

    /**
     * Shows the modification time, not the creation, upload or shot time.
     */
    public String getFmtTime() {
        return Utils.fmtTimeByZone(mdTime);
    }

    public String getFid() {
        return fid;
    }

    public void setFid(String fid) {
        this.fid = fid;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getPath() {
        return path;
    }

    public void setPath(String path) {
        this.path = path;
    }

    public String getDir() {
        return dir;
    }

    public void setDir(String dir) {
        this.dir = dir;
    }

    public String getType() {
        return type;
    }

    public void setType(String type) {
        this.type = type;
    }

    public long getSize() {
        return size;
    }

    public void setSize(long size) {
        this.size = size;
    }

    public long getCtTime() {
        return ctTime;
    }

    public void setCtTime(long ctTime) {
        this.ctTime = ctTime;
    }

    public long getMdTime() {
        return mdTime;
    }

    public long getUptime() {
        return uptime;
    }

    public long getStTime() {
        return stTime;
    }

    public boolean isSelectEnable() {
        return selectEnable;
    }

    public void setSelectEnable(boolean selectEnable) {
        this.selectEnable = selectEnable;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (!(o instanceof OneOSFile)) return false;
        String other = ((OneOSFile) o).path;
        // Two entries with null paths are equal, matching hashCode's 0 for null.
        return path == null ? other == null : path.equals(other);
    }

    @Override
    public int hashCode() {
        return path == null ? 0 : path.hashCode();
    }

    @Override
    public String toString() {
        // Prints path, type and size only.
        return "OneOSFile{path='" + path + "', type='" + type + "', size=" + size + '}';
    }
}
