/*
 * Holds a user's uid, login name, phone, nickname and avatar as Gson reads them from JSON; there
 * are no setters, so these values stay as parsed.
 */
package com.valmevan.lestorage.model.server.bean;

import com.google.gson.annotations.SerializedName;

import java.io.Serializable;

/**
 * Serializable because UserRespData, which holds it, travels in an Intent.
 */
public class RespDataUser implements Serializable {
    @SerializedName("uid")
    private String uid;
    @SerializedName("username")
    private String username;
    @SerializedName("phone")
    private String phone;
    @SerializedName("nickname")
    private String nickname;
    @SerializedName("avatar")
    private String avatar;

    public String getUid() {
        return uid;
    }

    public String getUsername() {
        return username;
    }

    public String getPhone() {
        return phone;
    }

    public String getNickname() {
        return nickname;
    }

    public String getAvatar() {
        return avatar;
    }

    /**
     * Leaves out phone and avatar, so a log line names the account without showing its phone
     * number.
     */
    @Override
    public String toString() {
        return "RespDataUser{uid='" + uid + "', username='" + username + "', nickname='" + nickname + "'}";
    }
}
