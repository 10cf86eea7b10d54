/*
 * Maps one row of the user_info table through ORMLite. A row holds account identity and profile
 * columns, refresh and access tokens with their expiry values, login and logout flags, a login
 * time and a native-mode flag. isAdmin and isNativeMode turn the integer admin and nativeMode
 * columns into booleans that count only the value 1. id and username are read and written through
 * their getters and setters; every other mapped field is accessed directly. sExpiresAt has no
 * @DatabaseField, so it lives only in memory.
 */
package com.valmevan.lestorage.repository.database.bean;

import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;

@DatabaseTable(tableName = "user_info")
public class UserInfo {
    public static final String COLUMNNAME_ID = "id";
    public static final String COLUMNNAME_UID = "uid";
    public static final String COLUMNNAME_NAME = "username";
    public static final String COLUMNNAME_ACCOUNT = "account";
    public static final String COLUMNNAME_NICKNAME = "nickname";
    public static final String COLUMNNAME_AVATAR = "avatar";
    public static final String COLUMNNAME_ADMIN = "admin";
    public static final String COLUMNNAME_NATION = "nation";
    /**
     * The token, expiry, login-time and native-mode columns use snake_case names (refresh_token,
     * rt_expires_in, access_token, at_expires_in, login_at, native_mode) that differ from the
     * camelCase fields, so queries must use these strings.
     */
    public static final String COLUMNNAME_REFRESH_TOKEN = "refresh_token";
    public static final String COLUMNNAME_REFRESH_TOKEN_EXPIRES = "rt_expires_in";
    public static final String COLUMNNAME_ACCESS_TOKEN = "access_token";
    public static final String COLUMNNAME_ACCESS_TOKEN_EXPIRES = "at_expires_in";
    public static final String COLUMNNAME_AUTO_LOGIN = "autoLogin";
    public static final String COLUMNNAME_SESSION = "session";
    public static final String COLUMNNAME_ISLOGOUT = "isLogout";
    public static final String COLUMNNAME_LOGIN_AT = "login_at";
    public static final String COLUMNNAME_NATIVE_MODE = "native_mode";

    /**
     * unique=true declares a uniqueness constraint in addition to the generated key, and useGetSet
     * makes ORMLite go through getId and setId.
     */
    @DatabaseField(columnName = COLUMNNAME_ID, generatedId = true, unique = true, useGetSet = true)
    private Long id;

    @DatabaseField(columnName = COLUMNNAME_UID)
    private String uid;

    /**
     * useGetSet makes ORMLite call getUsername and setUsername for this column, so any logic added
     * to those methods runs on every load and save.
     */
    @DatabaseField(columnName = COLUMNNAME_NAME, useGetSet = true)
    private String username;

    @DatabaseField(columnName = COLUMNNAME_ACCOUNT)
    private String account;

    @DatabaseField(columnName = COLUMNNAME_NICKNAME)
    private String nickname;

    @DatabaseField(columnName = COLUMNNAME_AVATAR)
    private String avatar;

    @DatabaseField(columnName = COLUMNNAME_ADMIN)
    private Integer admin;

    @DatabaseField(columnName = COLUMNNAME_NATION)
    private String nation;

    @DatabaseField(columnName = COLUMNNAME_REFRESH_TOKEN)
    private String refreshToken;

    @DatabaseField(columnName = COLUMNNAME_REFRESH_TOKEN_EXPIRES)
    private Long rtExpiresIn;

    @DatabaseField(columnName = COLUMNNAME_ACCESS_TOKEN)
    private String accessToken;

    @DatabaseField(columnName = COLUMNNAME_ACCESS_TOKEN_EXPIRES)
    private Long atExpiresIn;

    @DatabaseField(columnName = COLUMNNAME_AUTO_LOGIN)
    private Boolean autoLogin;

    @DatabaseField(columnName = COLUMNNAME_SESSION)
    private String session;

    @DatabaseField(columnName = COLUMNNAME_ISLOGOUT)
    private Boolean isLogout;

    @DatabaseField(columnName = COLUMNNAME_LOGIN_AT)
    private Long loginAt;

    @DatabaseField(columnName = COLUMNNAME_NATIVE_MODE)
    private Integer nativeMode;

    private Long sExpiresAt;


    /**
     * ORMLite creates instances through this no-argument constructor when it reads rows back.
     */
    public UserInfo() {

    }

    public UserInfo(Long id) {
        this.id = id;
    }

    public String getUid() {
        return uid;
    }

    public void setUid(String uid) {
        this.uid = uid;
    }

    public String getUsername() {
        return username;
    }

    public void setUsername(String username) {
        this.username = username;
    }

    public String getAccount() {
        return account;
    }

    public void setAccount(String account) {
        this.account = account;
    }

    public String getNickname() {
        return nickname;
    }

    public void setNickname(String nickname) {
        this.nickname = nickname;
    }

    public String getAvatar() {
        return avatar;
    }

    public void setAvatar(String avatar) {
        this.avatar = avatar;
    }

    public Integer getAdmin() {
        return admin;
    }

    public void setAdmin(Integer admin) {
        this.admin = admin;
    }

    public String getNation() {
        return nation;
    }

    public void setNation(String nation) {
        this.nation = nation;
    }

    public String getRefreshToken() {
        return refreshToken;
    }

    public void setRefreshToken(String refreshToken) {
        this.refreshToken = refreshToken;
    }

    public Long getRtExpiresIn() {
        return rtExpiresIn;
    }

    public void setRtExpiresIn(Long rtExpiresIn) {
        this.rtExpiresIn = rtExpiresIn;
    }

    public String getAccessToken() {
        return accessToken;
    }

    public void setAccessToken(String accessToken) {
        this.accessToken = accessToken;
    }

    public Long getAtExpiresIn() {
        return atExpiresIn;
    }

    public void setAtExpiresIn(Long atExpiresIn) {
        this.atExpiresIn = atExpiresIn;
    }

    public Boolean getLogout() {
        return isLogout;
    }

    public void setLogout(Boolean logout) {
        isLogout = logout;
    }

    public Boolean getAutoLogin() {
        return autoLogin;
    }

    public void setAutoLogin(Boolean autoLogin) {
        this.autoLogin = autoLogin;
    }

    public String getSession() {
        return session;
    }

    public void setSession(String session) {
        this.session = session;
    }

    public Long getLoginAt() {
        return loginAt;
    }

    public void setLoginAt(Long loginAt) {
        this.loginAt = loginAt;
    }

    public void setId(Long id) {
        this.id = id;
    }

    public Long getId() {
        return id;
    }

    public Long getsExpiresAt() {
        return sExpiresAt;
    }

    public void setsExpiresAt(Long sExpiresAt) {
        this.sExpiresAt = sExpiresAt;
    }

    /**
     * The null check comes first because admin == 1 unboxes the Integer and would throw on null;
     * null, 0 or 2 give false and only 1 gives true.
     */
    public boolean isAdmin() {
        return admin != null && admin == 1;
    }

    public Integer getNativeMode() {
        return nativeMode;
    }

    /**
     * Follows the same rule as isAdmin: null or any value other than 1 reads as false, while
     * getNativeMode still returns the raw Integer.
     */
    public boolean isNativeMode() {
        return nativeMode != null && nativeMode == 1;
    }

    public void setNativeMode(Integer nativeMode) {
        this.nativeMode = nativeMode;
    }

    @Override
    public String toString() {
        // Prints every mapped column, tokens included; sExpiresAt is not part of the output.
        return "UserInfo{" +
                "id=" + id +
                ", uid='" + uid + '\'' +
                ", username='" + username + '\'' +
                ", account='" + account + '\'' +
                ", nickname='" + nickname + '\'' +
                ", avatar='" + avatar + '\'' +
                ", admin=" + admin +
                ", nation='" + nation + '\'' +
                ", refreshToken='" + refreshToken + '\'' +
                ", rtExpiresIn=" + rtExpiresIn +
                ", accessToken='" + accessToken + '\'' +
                ", atExpiresIn=" + atExpiresIn +
                ", autoLogin=" + autoLogin +
                ", session='" + session + '\'' +
                ", isLogout=" + isLogout +
                ", loginAt=" + loginAt +
                ", nativeMode=" + nativeMode +
                '}';
    }
}
