package com.valmevan.lestorage.model.device.bean;

import com.google.gson.annotations.SerializedName;

import java.util.ArrayList;

/**
 * One page of files: the offset of the page, whether more follow, and the files.
 */
public class OneOSFileRespData {
    @SerializedName("offset")
    private int offset;
    @SerializedName("has_more")
    private boolean hasMore;
    @SerializedName("list")
    private ArrayList<OneOSFile> list = new ArrayList<>();

    public int getOffset() {
        return offset;
    }

    public boolean isHasMore() {
        return hasMore;
    }

    public ArrayList<OneOSFile> getList() {
        return list;
    }
}
