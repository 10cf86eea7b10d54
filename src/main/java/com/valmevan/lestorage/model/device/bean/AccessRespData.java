package com.valmevan.lestorage.model.device.bean;

import com.google.gson.annotations.SerializedName;

/**
 * A device session: the session token, when it expires (seconds) and whether the user is admin
 * (1) on this device.
 */
public class AccessRespData {
    @SerializedName("session")
    private String session;
    @SerializedName("expire_at")
    private long expireAt;
    @SerializedName("admin")
    private int admin;

    public String getSession() {
        return session;
    }

    public long getExpireAt() {
        return expireAt;
    }

    public int getAdmin() {
        return admin;
    }
}
