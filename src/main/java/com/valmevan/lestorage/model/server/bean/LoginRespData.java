/*
 * Carries the reply of login, refreshToken and oauthLenovo: an access token and a refresh token,
 * each with an expiry, plus the user. Gson SerializedName maps the snake_case JSON keys onto these
 * camelCase fields, so renaming a field leaves the JSON mapping unchanged. The JSON key is what
 * must match the server.
 */
package com.valmevan.lestorage.model.server.bean;

import com.google.gson.annotations.SerializedName;

public class LoginRespData {
    @SerializedName("access_token")
    private String accessToken;
    /**
     * Its unit and epoch are not fixed here; if the key is absent it stays 0.
     */
    @SerializedName("at_expired_at")
    private long atExpiredAt;
    @SerializedName("refresh_token")
    private String refreshToken;
    /**
     * The refresh token's expiry, kept separate from the access token's so each can be checked on
     * its own.
     */
    @SerializedName("rt_expired_at")
    private long rtExpiredAt;
    @SerializedName("user")
    private RespDataUser user;

    public String getAccessToken() {
        return accessToken;
    }

    public void setAccessToken(String accessToken) {
        this.accessToken = accessToken;
    }

    public long getAtExpiredAt() {
        return atExpiredAt;
    }

    public void setAtExpiredAt(long atExpiredAt) {
        this.atExpiredAt = atExpiredAt;
    }

    public String getRefreshToken() {
        return refreshToken;
    }

    public void setRefreshToken(String refreshToken) {
        this.refreshToken = refreshToken;
    }

    public long getRtExpiredAt() {
        return rtExpiredAt;
    }

    public void setRtExpiredAt(long rtExpiredAt) {
        this.rtExpiredAt = rtExpiredAt;
    }

    public RespDataUser getUser() {
        return user;
    }

    public void setUser(RespDataUser user) {
        this.user = user;
    }
}
