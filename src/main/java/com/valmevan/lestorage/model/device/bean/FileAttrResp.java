/*
 * Gson reply for one file's attributes, with folder contents counted in a nested object.
 */
package com.valmevan.lestorage.model.device.bean;

import com.google.gson.annotations.SerializedName;

/**
 * Attributes of one file; for a folder sub_info counts what it holds.
 */
public class FileAttrResp {
    @SerializedName("file")
    private OneOSFile file;
    /**
     * Initialized to an all-zero SubInfo, so getSubInfo is non-null when the reply omits sub_info.
     */
    @SerializedName("sub_info")
    private SubInfo subInfo = new SubInfo();

    public OneOSFile getFile() {
        return file;
    }

    public SubInfo getSubInfo() {
        return subInfo;
    }

    @Override
    public String toString() {
        // Only the file is printed; the sub-info counts stay out of the text.
        return "FileAttrResp{file=" + file + '}';
    }

    public static class SubInfo {
        @SerializedName("size")
        private long size;
        @SerializedName("files")
        private int files;
        @SerializedName("dirs")
        private int dirs;

        public long getSize() {
            return size;
        }

        public int getFiles() {
            return files;
        }

        public int getDirs() {
            return dirs;
        }
    }
}
