/*
 * Reads, creates and updates the single UserSettings row per uid through ORMLite. insertDefault
 * builds the default settings for a new user and stores them with createOrUpdate.
 */
package com.valmevan.lestorage.repository.database.dao;

import android.os.Environment;
import android.util.Log;

import com.valmevan.lestorage.MyApplication;
import com.valmevan.lestorage.model.device.bean.FileOrderType;
import com.valmevan.lestorage.repository.database.bean.UserSettings;
import com.valmevan.lestorage.repository.database.helper.DatabaseHelper;
import com.j256.ormlite.dao.Dao;
import com.j256.ormlite.stmt.QueryBuilder;

import java.sql.SQLException;

public class UserSettingDao {
    private static final String TAG = UserSettingDao.class.getSimpleName();

    /**
     * 查询userSetting
     */
    public static UserSettings getSettings(String uid) {
        UserSettings userSettings = null;
        try {

            QueryBuilder<UserSettings, Long> queryBuilder = DatabaseHelper.getInstance(MyApplication.getAppContext())
                    .getDao(UserSettings.class).queryBuilder();
            // Only the first row with this uid is returned. The result is null when there is none
            // or the query fails.
            queryBuilder.where().eq("uid", uid);
            userSettings = queryBuilder.queryForFirst();
            if(userSettings != null){
                Log.d(TAG, "getSettings usersetting : "  + userSettings.toString());
            }
        } catch (SQLException e) {
            e.printStackTrace();
        }
        return userSettings;
    }

    /**
     * The default backup path is a fixed folder under external storage followed by the user id.
     * Files are sorted by name ascending, and overwriteType is set to 2.
     */
    public static UserSettings insertDefault(String userId) {
        String backupPath = Environment.getExternalStorageDirectory() + "/智享存储/" + userId;
        UserSettings usersetting = new UserSettings(userId, backupPath, FileOrderType.getTypeInter(FileOrderType.NAME_ASC), 0); //默认名字排序
        usersetting.setOverwriteType(2);
        try {
            Log.d(TAG, "insertDefault usersetting : "  + usersetting.toString());
            Dao.CreateOrUpdateStatus status = DatabaseHelper.getInstance(MyApplication.getAppContext()).getDao(UserSettings.class)
                    .createOrUpdate(usersetting);
            // The new settings object is returned only when the row was created or updated. A
            // failed save gives null, so the caller must check for it.
            if (status.isCreated() || status.isUpdated()) {
                return usersetting;
            }
        } catch (SQLException e) {
            e.printStackTrace();
        }
        return null;
    }

    /**
     * Updates the row with the same id. It returns false for null or on a SQLException.
     */
    public static boolean update(UserSettings usersetting) {
        if (usersetting == null) {
            return false;
        }
        Log.d(TAG, "update usersetting : "  + usersetting.toString());
        try {
            DatabaseHelper.getInstance(MyApplication.getAppContext()).getDao(UserSettings.class).update(usersetting);
            return true;
        } catch (SQLException e) {
            e.printStackTrace();
        }
        return false;
    }

}
