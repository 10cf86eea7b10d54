/*
 * Gson-mapped page of redundant files: offset and has_more carry the paging state, and list starts
 * empty, so a reply without a list still gives a non-null, empty list.
 */
package com.valmevan.lestorage.model.device.bean;

import com.google.gson.annotations.SerializedName;

import java.util.ArrayList;

public class RedundantRespData {
    @SerializedName("offset")
    private int offset;
    @SerializedName("has_more")
    private boolean hasMore;
    @SerializedName("list")
    private ArrayList<RedundantItem> list = new ArrayList<>();

    public int getOffset() {
        return offset;
    }

    public boolean isHasMore() {
        return hasMore;
    }

    public ArrayList<RedundantItem> getList() {
        return list;
    }
}
