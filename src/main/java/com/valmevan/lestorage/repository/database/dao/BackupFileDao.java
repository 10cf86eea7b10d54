/*
 * Static helpers over the BackupFile table, each fetching its Dao from the DatabaseHelper
 * singleton with the application context. Rows are found by uid and sn, usually narrowed by type
 * and often by path. insertBackupFile uses the four-column lookup in getBackupInfo as a logical
 * key, so saving the same file again updates its row instead of adding one. SQLExceptions are
 * printed and never rethrown; callers receive an empty list, null, -1 or a boolean instead.
 */
package com.valmevan.lestorage.repository.database.dao;

import android.util.Log;

import com.valmevan.lestorage.MyApplication;
import com.valmevan.lestorage.repository.database.bean.BackupFile;
import com.valmevan.lestorage.repository.database.helper.DatabaseHelper;
import com.j256.ormlite.dao.Dao;
import com.j256.ormlite.stmt.DeleteBuilder;
import com.j256.ormlite.stmt.QueryBuilder;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;

public class BackupFileDao {

    private static final String TAG = "BackupFileDao";

    /**
     * 查询该用户下，指定类型的所有待备份文件/文件夹
     * @param uid
     * @param sn
     * @return
     */
    public static List<BackupFile> all(String uid, String sn, int type) {

        // The list is created before the try, so callers get an empty list rather than null when
        // the query fails.
        List<BackupFile> list = new ArrayList<>();

        try {
            Dao<BackupFile, String> dao = DatabaseHelper.getInstance(MyApplication.getAppContext()).getDao(BackupFile.class);
            QueryBuilder<BackupFile, String> builder = dao.queryBuilder();
            // The column names are plain strings and must match BackupFile's column names exactly.
            // The three conditions are ANDed together.
            builder.where().eq("uid", uid)
                    .and()
                    .eq("sn", sn)
                    .and()
                    .eq("type", type);
            list.addAll(builder.query());
            return list;
        } catch (SQLException e) {
            e.printStackTrace();
        }
        return list;
    }

    /**
     * 查询文件 / 文件夹备份信息
     * @param uid
     * @param sn
     * @param type
     * @return
     */
    public static BackupFile getBackupInfo(String uid, String sn, String path, int type) {
        // A null result covers both "no matching row" and "query threw", and the caller cannot
        // tell these apart.
        BackupFile backupFile = null;
        try {
            Dao<BackupFile, String> dao = DatabaseHelper.getInstance(MyApplication.getAppContext()).getDao(BackupFile.class);
            QueryBuilder<BackupFile, String> builder = dao.queryBuilder();
            builder.where().eq("uid", uid)
                    .and()
                    .eq("sn", sn)
                    .and()
                    .eq("type", type)
                    .and()
                    .eq("path", path);
            // queryForFirst returns only the first match, so if duplicate rows share this key, the
            // others are ignored.
            backupFile = builder.queryForFirst();
        } catch (SQLException e) {
            e.printStackTrace();
        }
        return backupFile;
    }
    /**
     * Looks up a single row by its "id" column. It returns null when nothing matches or when the
     * query throws.
     */
    public static BackupFile getBackupInfo(long id) {
        BackupFile backupFile = null;
        try {
            Dao<BackupFile, String> dao = DatabaseHelper.getInstance(MyApplication.getAppContext()).getDao(BackupFile.class);
            QueryBuilder<BackupFile, String> builder = dao.queryBuilder();
            builder.where().eq("id", id);
            backupFile = builder.queryForFirst();
        } catch (SQLException e) {
            e.printStackTrace();
        }
        return backupFile;
    }

    /**
     * 添加 修改备份文件信息
     * @param backupFile
     * @return
     */
    public static int insertBackupFile(BackupFile backupFile) {
        // Logging happens before the null check, so a null argument is logged as "null" and then
        // rejected with -1.
        Log.d(TAG, "backupFile info : " + backupFile);
        if (backupFile == null) {
            return -1;
        }
        // The existing row's id is copied onto the incoming object, so createOrUpdate updates that
        // row instead of inserting a duplicate. For example, saving the same uid, sn, path and
        // type twice leaves one row holding the second object's values.
        BackupFile tempFile = BackupFileDao.getBackupInfo(backupFile.getUid(), backupFile.getSn(), backupFile.getPath(), backupFile.getType());
        if (tempFile != null) {
            backupFile.setId(tempFile.getId());
        }
        try {
            Dao<BackupFile, String> dao = DatabaseHelper.getInstance(MyApplication.getAppContext()).getDao(BackupFile.class);
            Dao.CreateOrUpdateStatus status = dao.createOrUpdate(backupFile);
            // The method returns 1 when a row was created or updated. It returns -1 in every other
            // case, including null input and an SQLException.
            if (status.isCreated() || status.isUpdated()) {
                Log.d(TAG, "backupFile add backup status.isCreated() " + status.isCreated());
                Log.d(TAG, "backupFile add backup status.isUpdated() " + status.isUpdated());
                return 1;
            } else {
                Log.d(TAG, "backupFile add backup falied " + status);
                return -1;
            }
        } catch (SQLException e) {
            Log.d(TAG, "backupFile add backup falied" + " SQLException is " + e);
            e.printStackTrace();
        }
        return -1;
    }


    /**
     * 删除备份文件
     * @param uid
     * @param sn
     */
    public static BackupFile deleteBackupFile(String uid, String sn, String path, int type) {
        // The row is read first so it can be returned. A non-null result only means the row was
        // found, because a failed delete is printed, not reported.
        BackupFile backupFile = BackupFileDao.getBackupInfo(uid, sn, path, type);
        if (backupFile != null) {
            try {
                Dao<BackupFile, String> dao = DatabaseHelper.getInstance(MyApplication.getAppContext()).getDao(BackupFile.class);
                dao.delete(backupFile);
            } catch (SQLException e) {
                e.printStackTrace();
            }
        }
        return backupFile;
    }

    /**
     * 清空保存过的备份文件
     *
     * @param uid
     * @param sn
     * @return
     */
    public static boolean clearBackupFile(String uid, String sn) {
        try {
            Dao<BackupFile, String> dao = DatabaseHelper.getInstance(MyApplication.getAppContext()).getDao(BackupFile.class);
            DeleteBuilder<BackupFile, String> builder = dao.deleteBuilder();
            // Deletes every row for this uid and sn, whatever its type or path. The method returns
            // true even when no rows matched.
            builder.where().eq("uid", uid)
                    .and()
                    .eq("sn", sn);
            builder.delete();
            return true;
        } catch (SQLException e) {
            e.printStackTrace();
        }
        return false;
    }

    /**
     * 重置备份状态
     * @param uid
     * @param sn
     * @param type
     * @return
     */
    public static boolean resetBackup(String uid, String sn, int type) {
        try {
            Dao<BackupFile, String> dao = DatabaseHelper.getInstance(MyApplication.getAppContext()).getDao(BackupFile.class);
            QueryBuilder<BackupFile, String> builder = dao.queryBuilder();
            builder.where().eq("uid", uid)
                    .and()
                    .eq("sn", sn)
                    .and()
                    .eq("type", type);
            // Each matching row has its time set to 0 and is written back through update() one at
            // a time, not as a batch. Failures inside update are swallowed, and the method returns
            // true even when the query itself throws.
            List<BackupFile> query = builder.query();
            if (query != null) {
                for (BackupFile backupFile : query) {
                    backupFile.setTime(0L);
                    update(backupFile);
                }
            }
        } catch (SQLException e) {
            e.printStackTrace();
        }
        return true;
    }

    /**
     * 修改文件备份配置信息
     * @param backupFile
     * @return
     */
    public static boolean update(BackupFile backupFile) {
        if (backupFile == null) {
            return false;
        }

        // SQL failures return false; zero-row updates still return true.
        try {
            Dao<BackupFile, String> dao = DatabaseHelper.getInstance(MyApplication.getAppContext()).getDao(BackupFile.class);
            // ORMLite's update matches by id, so backupFile must carry the id from an earlier read
            // or insert.
            dao.update(backupFile);
        } catch (SQLException e) {
            e.printStackTrace();
            return false;
        }

        return true;
    }


    /**
     * The method returns true for any non-null argument, even when the delete throws. It returns
     * false only for null.
     */
    public static boolean delete(BackupFile backupFile){
        if (backupFile != null){
            try {
                Dao<BackupFile, String> dao = DatabaseHelper.getInstance(MyApplication.getAppContext()).getDao(BackupFile.class);
                dao.delete(backupFile);
            } catch (SQLException e) {
                e.printStackTrace();
            }
            return true;
        }
        return false;
    }


}
