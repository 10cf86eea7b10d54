/*
 * Static helpers for the backup settings of one user on one device, keyed in queries by uid and
 * sn. getSettings reads the first matching row, insertDefault creates the row with fixed flag
 * values, update writes changes back by the object's id, and clear removes every row for the pair.
 * SQLExceptions are printed and turned into null or false.
 */
package com.valmevan.lestorage.repository.database.dao;

import android.util.Log;

import com.valmevan.lestorage.MyApplication;
import com.valmevan.lestorage.repository.database.bean.BackupSettings;
import com.valmevan.lestorage.repository.database.helper.DatabaseHelper;
import com.j256.ormlite.dao.Dao;
import com.j256.ormlite.stmt.DeleteBuilder;
import com.j256.ormlite.stmt.QueryBuilder;

import java.sql.SQLException;

public class BackupSettingDao {

    private static final String TAG = "BackupSettingDao";

    /**
     * 获取某个备份配置信息
     * @param uid
     * @param sn
     * @return
     */
    public static BackupSettings getSettings(String uid, String sn) {
        BackupSettings backupSetting = null;
        try {
            Dao<BackupSettings, String> dao = DatabaseHelper.getInstance(MyApplication.getAppContext()).getDao(BackupSettings.class);
            QueryBuilder<BackupSettings, String> builder = dao.queryBuilder();
            // Only the first row for the uid and sn pair is returned, so one row per pair is
            // assumed.
            builder.where().eq("uid", uid).and().eq("sn", sn);
            backupSetting = builder.queryForFirst();
            if (backupSetting != null) {
                Log.d(TAG, "getSettings BackupSettings : " + backupSetting.toString());
            }
        } catch (SQLException e) {
            e.printStackTrace();
        }
        return backupSetting;
    }

    /**
     * 插入设备备份默认配置
     * @param uid
     * @param sn
     * @return
     */
    public static BackupSettings insertDefault(String uid, String sn) {
        // Nine flags are passed by position: the first seven false and the last two true. Their
        // meaning comes from the BackupSettings constructor's parameter order, so reordering those
        // parameters silently changes the defaults.
        BackupSettings backupSetting = new BackupSettings(uid, sn, false, false, false, false, false, false, false, true, true);
        try {
            Log.d(TAG, "insertDefault backup setting : " + backupSetting.toString());
            Dao<BackupSettings, String> dao = DatabaseHelper.getInstance(MyApplication.getAppContext()).getDao(BackupSettings.class);
            // No existing row is looked up by uid and sn first. Whether a repeated call adds
            // another row depends on the id this new object carries.
            Dao.CreateOrUpdateStatus status = dao.createOrUpdate(backupSetting);
            if (status.isCreated() || status.isUpdated()) {
              return backupSetting;
            }
        } catch (SQLException e) {
            e.printStackTrace();
        }
        // The method returns null when the status reports neither created nor updated, or when an
        // SQLException was caught.
        return null;
    }

    public static boolean update(BackupSettings backupSetting) {
        if (backupSetting == null) {
            return false;
        }
        Log.d(TAG, "update backup setting : " + backupSetting.toString());
        try {
            Dao<BackupSettings, String> dao = DatabaseHelper.getInstance(MyApplication.getAppContext()).getDao(BackupSettings.class);
            // The updated-row count is ignored, so true is returned even when no row had this
            // object's id.
            dao.update(backupSetting);
            return true;
        } catch (SQLException e) {
            e.printStackTrace();
        }
        return false;
    }


    /**
     * 清除备份配置信息
     * @param uid
     * @param sn
     * @return
     */
    public static boolean clear(String uid, String sn) {
        try {
            Log.d(TAG, "clear: uid is " + uid + ", sn is " + sn);
            Dao<BackupSettings, String> dao = DatabaseHelper.getInstance(MyApplication.getAppContext()).getDao(BackupSettings.class);
            DeleteBuilder<BackupSettings, String> builder = dao.deleteBuilder();
            builder.where().eq("uid", uid)
                    .and()
                    .eq("sn", sn);
            // Removes all rows for the pair and returns true even if none matched.
            builder.delete();
            return true;
        } catch (SQLException e) {
            Log.d(TAG, "clear backup settings falied, msg is " + e);
            e.printStackTrace();
        }
        return false;
    }


}
