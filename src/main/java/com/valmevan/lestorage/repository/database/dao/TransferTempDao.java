/*
 * Reads, inserts, updates and deletes TransferTemp rows through ORMLite, fetching the DAO from the
 * DatabaseHelper singleton on every call. Rows are scoped to a uid and device sn, then matched on
 * rootPath, srcPath and toPath, the isComplete flag, type or pid. Paths are bound with SelectArg.
 * List and single-row lookups order by time descending, so the newest row comes first. A
 * SQLException is printed and turned into an empty list, null or false.
 */
package com.valmevan.lestorage.repository.database.dao;

import android.util.Log;

import com.valmevan.lestorage.MyApplication;
import com.valmevan.lestorage.repository.database.bean.TransferTemp;
import com.valmevan.lestorage.repository.database.helper.DatabaseHelper;
import com.valmevan.lestorage.utils.EmptyUtils;
import com.j256.ormlite.dao.Dao;
import com.j256.ormlite.stmt.DeleteBuilder;
import com.j256.ormlite.stmt.QueryBuilder;
import com.j256.ormlite.stmt.SelectArg;
import com.j256.ormlite.stmt.Where;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;

public class TransferTempDao {
    private static final String TAG = TransferTempDao.class.getSimpleName();

    /**
     * The srcPath argument is compared with the rootPath column, and isDownload is compared with
     * the isComplete column. The result lists every matching row, newest first.
     */
    public static List<TransferTemp> queryAll(String uid,
                                              String sn,
                                              String srcPath,
                                              String toPath,
                                              boolean isDownload) {
        List<TransferTemp> dataList = new ArrayList<>();
        try {
            QueryBuilder<TransferTemp, Long> queryBuilder = DatabaseHelper.getInstance(MyApplication.getAppContext()).getDao(TransferTemp.class).queryBuilder();
            queryBuilder.where()
                    .eq("uid", uid)
                    .and()
                    .eq("sn", sn)
                    .and()
                    .eq("isComplete", isDownload)
                    .and()
                    .eq("rootPath", new SelectArg(srcPath))
                    .and()
                    .eq("toPath", new SelectArg(toPath));
            queryBuilder.orderBy("time", false); //按时间倒序排
            dataList.addAll(queryBuilder.query());
        } catch (SQLException e) {
            e.printStackTrace();
        }
        return dataList;
    }

    /**
     * All five values must match exactly, and no isComplete condition is applied, so rows in any
     * completion state are returned.
     */
    public static List<TransferTemp> query(String uid,
                                           String sn,
                                           String rootPath,
                                           String srcPath,
                                           String toPath) {
        List<TransferTemp> dataList = new ArrayList<>();
        try {
            QueryBuilder<TransferTemp, Long> queryBuilder = DatabaseHelper.getInstance(MyApplication.getAppContext()).getDao(TransferTemp.class).queryBuilder();
            queryBuilder.where()
                    .eq("uid", uid)
                    .and()
                    .eq("sn", sn)
                    .and()
                    .eq("rootPath", new SelectArg(rootPath))
                    .and()
                    .eq("srcPath", new SelectArg(srcPath))
                    .and()
                    .eq("toPath", new SelectArg(toPath));
            queryBuilder.orderBy("time", false); //按时间倒序排
            dataList.addAll(queryBuilder.query());
        } catch (SQLException e) {
            e.printStackTrace();
        }
        return dataList;
    }

    /**
     * Returns the newest single row matching user, device, isComplete and both paths, or null when
     * none match or the query fails.
     */
    public static TransferTemp query(String uid,
                                     String sn,
                                     String rootPath,
                                     String srcPath,
                                     String toPath,
                                     boolean isComplete) {
        TransferTemp transfer = null;
        try {
            SelectArg selectArgSrcPath = new SelectArg();
            selectArgSrcPath.setValue(srcPath);

            QueryBuilder<TransferTemp, Long> queryBuilder = DatabaseHelper.getInstance(MyApplication.getAppContext()).getDao(TransferTemp.class).queryBuilder();
            Where<TransferTemp, Long> where = queryBuilder.where()
                    .eq("uid", uid)
                    .and()
                    .eq("sn", sn)
                    .and()
                    .eq("isComplete", isComplete)
                    .and()
                    .eq("srcPath", new SelectArg(srcPath))
                    .and()
                    .eq("toPath", new SelectArg(toPath));
            // rootPath is optional. If EmptyUtils reports it empty, rows under any root match. For
            // example, with a rootPath of "/a", only rows whose rootPath is "/a" are considered.
            if (!EmptyUtils.isEmpty(rootPath)) {
                where.and().eq("rootPath", new SelectArg(rootPath));
            }
            queryBuilder.orderBy("time", false); //按时间倒序排
            // queryForFirst with the descending time order yields the most recent match, so older
            // duplicates are ignored.
            transfer = queryBuilder.queryForFirst();
        } catch (SQLException e) {
            e.printStackTrace();
        }
        return transfer;
    }

    /**
     * 按pid查找相关联的任务
     *
     * @param pid 不是本条id而是与pid相关联的任务id
     */
    public static TransferTemp query(String uid, String deviceSn, String pid, boolean isDown) {
        TransferTemp transferInfo = null;
        try {
            QueryBuilder<TransferTemp, Long> queryBuilder = DatabaseHelper.getInstance(MyApplication.getAppContext()).getDao(TransferTemp.class).queryBuilder();
            // The isDown argument is compared with the isComplete column. The newest matching row
            // is returned, or null.
            queryBuilder.where()
                    .eq("uid", uid)
                    .and()
                    .eq("sn", deviceSn)
                    .and()
                    .eq("isComplete", isDown)
                    .and()
                    .eq("pid", pid);
            queryBuilder.orderBy("time", false); //按时间倒序排
            transferInfo = queryBuilder.queryForFirst();
        } catch (SQLException e) {
            e.printStackTrace();
        }
        return transferInfo;
    }

    /**
     * Logs the full object before create. Null returns false without touching the database.
     */
    public static boolean insert(TransferTemp transfer) {
        if (transfer == null) {
            return false;
        }
        Log.d(TAG, ">>>>insert transferInfo is " + transfer.toString());
        try {
            DatabaseHelper.getInstance(MyApplication.getAppContext()).getDao(TransferTemp.class).create(transfer);
            return true;
        } catch (SQLException e) {
            e.printStackTrace();
        }
        return false;
    }

    /**
     * Creates all rows inside one ORMLite batch. A row whose create throws is printed and skipped,
     * and the method still returns true. A list that EmptyUtils reports as empty gives false.
     */
    public static boolean insert(final ArrayList<TransferTemp> transferList) {
        if (EmptyUtils.isEmpty(transferList)) {
            return false;
        }
        try {
            final Dao<TransferTemp, Long> dao = DatabaseHelper.getInstance(MyApplication.getAppContext()).getDao(TransferTemp.class);
            dao.callBatchTasks(new Callable<Void>() {
                public Void call() throws Exception {
                    for (TransferTemp transfer : transferList) {
                        try {
                            dao.create(transfer);
                        } catch (SQLException e) {
                            e.printStackTrace();
                        }
                    }
                    return null;
                }
            });
            return true;
        } catch (Exception e) {
            e.printStackTrace();
        }
        return false;
    }

    /**
     * 清除temptask表
     */
    public static boolean clear(String uid, String deviceSn) {
        try {
            DeleteBuilder<TransferTemp, Long> deleteBuilder = DatabaseHelper.getInstance(MyApplication.getAppContext()).getDao(TransferTemp.class).deleteBuilder();
            deleteBuilder.where()
                    .eq("uid", uid)
                    .and()
                    .eq("sn", deviceSn);
            deleteBuilder.delete();
            return true;
        } catch (SQLException e) {
            Log.d(TAG, "clear temp trans falied, msg is " + e);
            e.printStackTrace();
            return false;
        }
    }

    /**
     * Narrows the delete to one type code, as produced by getTransferType, and one isComplete
     * value.
     */
    public static boolean clear(String uid, String deviceSn, int type, boolean isComplete) {
        try {
            DeleteBuilder<TransferTemp, Long> deleteBuilder = DatabaseHelper.getInstance(MyApplication.getAppContext()).getDao(TransferTemp.class).deleteBuilder();
            deleteBuilder.where()
                    .eq("uid", uid)
                    .and()
                    .eq("sn", deviceSn)
                    .and()
                    .eq("type", type)
                    .and()
                    .eq("isComplete", isComplete);
            deleteBuilder.delete();
            return true;
        } catch (SQLException e) {
            Log.d(TAG, "clear temp trans falied, msg is " + e);
            e.printStackTrace();
            return false;
        }
    }

    /**
     * 按rootPath移除，srcPath不参与条件
     */
    public static boolean remove(final String uid, final String deviceSn, final String rootPath, final String srcPath) {
        try {
            DeleteBuilder<TransferTemp, Long> deleteBuilder = DatabaseHelper.getInstance(MyApplication.getAppContext()).getDao(TransferTemp.class).deleteBuilder();
            // Every row under that rootPath for the user and device is deleted. The count is not
            // checked, so true is returned even when no row matched.
            deleteBuilder.where()
                    .eq("uid", uid)
                    .and()
                    .eq("sn", deviceSn)
                    .and()
                    .eq("rootPath", new SelectArg(rootPath));
            deleteBuilder.delete();
            return true;
        } catch (SQLException e) {
            e.printStackTrace();
        }
        return false;
    }

    /**
     * Deletes only rows whose root, source and target paths all match exactly.
     */
    public static boolean remove(final String uid, final String deviceSn, final String rootPath, final String srcPath, final String toPath) {
        try {
            DeleteBuilder<TransferTemp, Long> deleteBuilder = DatabaseHelper.getInstance(MyApplication.getAppContext()).getDao(TransferTemp.class).deleteBuilder();
            deleteBuilder.where()
                    .eq("uid", uid)
                    .and()
                    .eq("sn", deviceSn)
                    .and()
                    .eq("rootPath", new SelectArg(rootPath))
                    .and()
                    .eq("srcPath", new SelectArg(srcPath))
                    .and()
                    .eq("toPath", new SelectArg(toPath));
            deleteBuilder.delete();
            return true;
        } catch (SQLException e) {
            e.printStackTrace();
        }
        return false;
    }

    /**
     * Overwrites the row with the same id with all fields of the object. Null returns false.
     */
    public static boolean update(TransferTemp transferInfo) {
        if (transferInfo == null) {
            return false;
        }
        try {
            DatabaseHelper.getInstance(MyApplication.getAppContext()).getDao(TransferTemp.class).update(transferInfo);
            return true;
        } catch (SQLException e) {
            e.printStackTrace();
        }
        return false;
    }


    /**
     * Maps true to 1 and false to 2, the same mapping as TransferHistoryDao.getTransferType, and
     * the values the type filter in clear compares against.
     */
    public static int getTransferType(boolean isDownload){
        return isDownload ? 1 : 2; //1下载，2上传
    }

    /**
     * Returns true only for 1, so 2 or any other value returns false.
     */
    public static boolean isDownload(int transferType){
        return transferType == 1;
    }
}
