/*
 * Describes one user's link to a device, as listed by listDeviceUsers: the uid, the device SN, an
 * int admin field, the access_at time and nested user details. Serializable lets Java
 * serialization write it, and the nested user field is written too, so its type must also be
 * Serializable when it is non-null.
 */
package com.valmevan.lestorage.model.server.bean;

import com.google.gson.annotations.SerializedName;

import java.io.Serializable;

public class UserRespData implements Serializable {
    private String uid;
    private String sn;
    /**
     * Kept as an int, not a boolean; the meaning of each value is not defined here.
     */
    private int admin;
    @SerializedName("access_at")
    private long accessAt;
    private RespDataUser user;

    public String getUid() {
        return uid;
    }

    public void setUid(String uid) {
        this.uid = uid;
    }

    public String getSn() {
        return sn;
    }

    public void setSn(String sn) {
        this.sn = sn;
    }

    public int getAdmin() {
        return admin;
    }

    public void setAdmin(int admin) {
        this.admin = admin;
    }

    public long getAccessAt() {
        return accessAt;
    }

    public void setAccessAt(long accessAt) {
        this.accessAt = accessAt;
    }

    public RespDataUser getUser() {
        return user;
    }

    public void setUser(RespDataUser user) {
        this.user = user;
    }

    @Override
    public String toString() {
        // Includes user through its own toString.
        return "UserRespData{" +
                "uid='" + uid + '\'' +
                ", sn='" + sn + '\'' +
                ", admin=" + admin +
                ", accessAt=" + accessAt +
                ", user=" + user +
                '}';
    }
}
