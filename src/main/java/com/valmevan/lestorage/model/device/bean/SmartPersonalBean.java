package com.valmevan.lestorage.model.device.bean;

import com.google.gson.annotations.SerializedName;

/**
 * A recognised person or scene: its cid, name, avatar (face thumbnail path) and the fid of a cover
 * photo.
 */
public class SmartPersonalBean {
    @SerializedName("cid")
    private String itemCid;
    @SerializedName("name")
    private String itemName;
    @SerializedName("avatar")
    private String itemAvatar;
    @SerializedName("fid")
    private String fid;

    public String getItemCid() {
        return itemCid;
    }

    public String getItemName() {
        return itemName;
    }

    public String getItemAvatar() {
        return itemAvatar;
    }

    public String getFid() {
        return fid;
    }
}
