package com.valmevan.lestorage.model.device.bean;

import com.google.gson.annotations.SerializedName;
import com.valmevan.lestorage.R;

import java.util.ArrayList;

/**
 * One recent-activity entry: what was done (action), from which platform, when, and the first
 * files of it (count is the whole number of files). Entries are equal when their rid is.
 */
public class RecentItem {
    @SerializedName("rid")
    private String rid;
    /**
     * "pic" for a picture group, any other server type otherwise.
     */
    @SerializedName("type")
    private String type;
    /**
     * "upload", "download", "copy" or "move".
     */
    @SerializedName("action")
    private String action;
    @SerializedName("platform")
    private String platform;
    @SerializedName("update_at")
    private long updateAt;
    @SerializedName("count")
    private int count;
    @SerializedName("files")
    private ArrayList<OneOSFile> files = new ArrayList<>();

    public String getRid() {
        return rid;
    }

    public String getType() {
        return type;
    }

    /**
     * The string resource that names the action.
     */
    public int getAction() {
        if ("download".equalsIgnoreCase(action)) {
            return R.string.file_manage_download;
        } else if ("copy".equalsIgnoreCase(action)) {
            return R.string.file_manage_copy;
        } else if ("move".equalsIgnoreCase(action)) {
            return R.string.file_manage_move;
        }
        return R.string.file_manage_upload;
    }

    public String getPlatform() {
        return platform;
    }

    public long getUpdateAt() {
        return updateAt;
    }

    public int getCount() {
        return count;
    }

    public ArrayList<OneOSFile> getFiles() {
        return files;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (!(o instanceof RecentItem)) return false;
        String other = ((RecentItem) o).rid;
        return rid == null ? other == null : rid.equals(other);
    }

    @Override
    public int hashCode() {
        return rid == null ? 0 : rid.hashCode();
    }
}
