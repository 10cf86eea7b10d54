/*
 * Holds the in-memory login state as an eagerly created singleton: the current user, the current
 * device, their settings, the home tool list and the drive list. Setters write changes through to
 * the DAOs and SharedPreferences. isLogin is the check EventMsgManager uses before reading address
 * and session from here. setDeviceInfo runs initData, which loads or seeds the tools and settings
 * for that user and device, so the user must be set before the device.
 */
package com.valmevan.lestorage.model;

import android.util.Log;

import com.valmevan.lestorage.model.device.bean.DriveInfo;
import com.valmevan.lestorage.model.device.bean.ToolInfo;
import com.valmevan.lestorage.model.server.bean.DeviceRespData;
import com.valmevan.lestorage.repository.database.SharedPreferencesHelper;
import com.valmevan.lestorage.repository.database.bean.BackupSettings;
import com.valmevan.lestorage.repository.database.bean.UserInfo;
import com.valmevan.lestorage.repository.database.bean.UserSettings;
import com.valmevan.lestorage.repository.database.dao.BackupSettingDao;
import com.valmevan.lestorage.repository.database.dao.HomeToolDao;
import com.valmevan.lestorage.repository.database.dao.UserInfoDao;
import com.valmevan.lestorage.repository.database.dao.UserSettingDao;
import com.valmevan.lestorage.utils.EmptyUtils;

import java.util.ArrayList;

public class LoginManage {
    private static final String TAG = LoginManage.class.getSimpleName();

    private static LoginManage INSTANCE = new LoginManage();
    private UserInfo mUserInfo;// 用户信息
    private DeviceRespData mDeviceInfo;//设备信息
    private UserSettings userSettings;//用户设置
    /**
     * Stays null until initData or setBackupSettings fills it.
     */
    private BackupSettings backupSettings = null;

    /**
     * setToolList and initData replace the tool list object, while the drive list is only ever
     * changed in place.
     */
    private ArrayList<ToolInfo> tooList = new ArrayList<>();
    private ArrayList<DriveInfo> driveList = new ArrayList<>();

    public static LoginManage getInstance() {
        return INSTANCE;
    }

    private LoginManage() {
    }

    public void init() {
    }

    /**
     * 获取当前登录用户的信息
     *
     * @return 当前持有用户信息
     */
    public UserInfo getUserInfo() {
        return mUserInfo;
    }

    public void setUserInfo(UserInfo userInfo) {
        // Only a non-null user is inserted; passing null clears the in-memory copy alone.
        this.mUserInfo = userInfo;
        if(mUserInfo != null) {
            UserInfoDao.insert(userInfo);
        }
    }

    /**
     * 获取当前登录设备信息
     *
     * @return 当前登录活动的设备
     */
    public DeviceRespData getDeviceInfo() {
        return mDeviceInfo;
    }

    public void setDeviceInfo(DeviceRespData mDeviceInfo) {
        this.mDeviceInfo = mDeviceInfo;
        // Stores the serial under KEY_DEVICE_SN and runs initData. initData reads mUserInfo, so
        // calling this with no user set throws a NullPointerException.
        if(mDeviceInfo != null) {
            SharedPreferencesHelper.put("KEY_DEVICE_SN", mDeviceInfo.getSn());
            initData();
        }
    }

    public UserSettings getUserSettings() {
        return userSettings;
    }

    public void setUserSettings(UserSettings settings) {
        this.userSettings = settings;
        if(settings != null) {
            // Persisted with update rather than insert.
            UserSettingDao.update(settings);
        }
    }

    public BackupSettings getBackupSettings() {
        return backupSettings;
    }

    public void setBackupSettings(BackupSettings backupSettings) {
        this.backupSettings = backupSettings;
    }

    public ArrayList<ToolInfo> getToolList() {
        return tooList;
    }


    public void setToolList(ArrayList<ToolInfo> list) {
        // Keeps the caller's list object, so later changes the caller makes show through
        // getToolList.
        tooList = list;
    }

    /**
     * @return 获取当前登录用户的用户名
     */
    public String getUserName() {
        return mUserInfo != null ? mUserInfo.getUsername() : "";
    }

    /**
     * @return 获取当前登录设备的序列号
     */
    public String getSn() {
        return mDeviceInfo != null ? mDeviceInfo.getSn() : "";
    }

    /**
     * @return 判断是否已经登录
     */
    public boolean isLogin() {
        // The session is not checked; a user with an access token and a device counts as logged
        // in.
        return mUserInfo != null && mDeviceInfo != null
                && mUserInfo.getAccessToken() != null;
    }

    /**
     * 用户登出
     */
    public void logout() {
        // Marks the user logged out and saves that before dropping the in-memory copy. Device info
        // stays until logoutDevice is called.
        if (mUserInfo != null) {
            mUserInfo.setLogout(true);

            UserInfoDao.update(mUserInfo);

            mUserInfo = null;
        }
    }

    /**
     * 登出当前设备
     */
    public void logoutDevice() {
        // Blanks both stored keys and forgets the device; the user is left untouched.
        SharedPreferencesHelper.put("KEY_DEVICE_SN", "");
        SharedPreferencesHelper.put("KEY_LAN_IP", "");
        mDeviceInfo = null;
    }


    public void initData() {

        String uid = mUserInfo.getUid();
        int isAdmin = mUserInfo.getAdmin();

        // Tools are keyed by serial, uid and admin flag. When the query yields nothing, defaults
        // are inserted, and only if insertDefault reports more than zero rows is the query
        // repeated and its rows appended.
        tooList = HomeToolDao.queryAll(getSn(), uid, isAdmin);
        if (EmptyUtils.isEmpty(tooList)) {
            if (HomeToolDao.insertDefault(uid, getSn(), isAdmin) > 0) {
                tooList.addAll(HomeToolDao.queryAll(getSn(), uid, isAdmin));
            }
        }
        Log.d(TAG, "initData: uid is " + uid);
        // Same get-or-insert-default pattern: user settings are keyed by uid, backup settings by
        // uid and serial.
        userSettings = UserSettingDao.getSettings(uid);
        if (userSettings == null) {
            userSettings = UserSettingDao.insertDefault(uid);
        }

        backupSettings = BackupSettingDao.getSettings(uid, mDeviceInfo.getSn());
        if (backupSettings == null) {
            backupSettings = BackupSettingDao.insertDefault(uid, mDeviceInfo.getSn());
        }
    }

    public ArrayList<DriveInfo> getDriveList() {
        // Never returns null, since the list is created once and only cleared or filled after
        // that.
        if(EmptyUtils.isEmpty(driveList)){
            Log.d(TAG, "getDriveList: is null");
        }
        return driveList;
    }

    public void setDriveList(ArrayList<DriveInfo> driveList) {
        Log.d(TAG, "setDriveList: ");
        // Copies into the existing list, so references handed out earlier see the new contents; a
        // null argument throws in addAll.
        this.driveList.clear();
        this.driveList.addAll(driveList);
    }
}
