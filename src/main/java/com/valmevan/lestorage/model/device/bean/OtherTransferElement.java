package com.valmevan.lestorage.model.device.bean;

import com.google.gson.annotations.SerializedName;

import java.util.ArrayList;

/**
 * A copy ("cp") or move ("mv") task running on the device: its sources (path), target folder
 * (to_dir), bytes done of size, and state (-1 failed, 0-1 running, 2 paused, 3 cancelled, 4 done).
 */
public class OtherTransferElement {
    @SerializedName("pid")
    private String pid;
    @SerializedName("type")
    private String type;
    @SerializedName("state")
    private int state;
    @SerializedName("path")
    private ArrayList<String> srcPath = new ArrayList<>();
    @SerializedName("to_dir")
    private String toPath;
    @SerializedName("total")
    private int total;
    @SerializedName("size")
    private long size;
    @SerializedName("length")
    private long length;

    public String getPid() {
        return pid;
    }

    public String getType() {
        return type;
    }

    public int getState() {
        return state;
    }

    public ArrayList<String> getSrcPath() {
        return srcPath;
    }

    public String getToPath() {
        return toPath;
    }

    public int getTotal() {
        return total;
    }

    public long getSize() {
        return size;
    }

    public long getLength() {
        return length;
    }
}
