/*
 * Reads, inserts, updates and deletes TransferHistory rows through ORMLite, fetching the
 * TransferHistory DAO from the DatabaseHelper singleton on every call. Most queries and deletes
 * are scoped to one uid and device sn. They then narrow by transfer type, the safebox flag, the
 * backup flag and state, or by source and target path. State filters use the string names from
 * TransferState, and list queries sort by the time column, newest first. A SQLException from the
 * database is printed, not thrown, and the caller gets an empty list or false instead.
 */
package com.valmevan.lestorage.repository.database.dao;

import android.util.Log;

import com.valmevan.lestorage.MyApplication;
import com.valmevan.lestorage.model.transfer.TransferState;
import com.valmevan.lestorage.repository.database.bean.TransferHistory;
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

public class TransferHistoryDao {
    private static final String TAG = TransferHistoryDao.class.getSimpleName();

    /**
     * Returns non-backup rows for one user, device, transfer type and safebox flag, split by
     * state. With isComplete true, only rows whose state is COMPLETE or FAILED are kept. With
     * false, every other state is kept. For example, a FAILED upload shows in the true list and
     * not in the false list. The list is empty when nothing matches or the query fails.
     */
    public static List<TransferHistory> all(String uid, String deviceSn, int type,
                                            boolean isComplete, boolean isSafebox) {
        List<TransferHistory> dataList = new ArrayList<>();
        try {
            QueryBuilder<TransferHistory, Long> queryBuilder = DatabaseHelper.getInstance(MyApplication.getAppContext()).getDao(TransferHistory.class).queryBuilder();
            // The Where is kept in a variable because the state condition is appended after the
            // fixed conditions depending on isComplete.
            Where<TransferHistory, Long> where = queryBuilder.where()
                    .eq("uid", uid)
                    .and()
                    .eq("sn", deviceSn)
                    .and()
                    .eq("type", type)
                    .and()
                    .eq("isSafeBox", isSafebox)
                    .and()
                    .eq("isBackup", false);
            if (isComplete) {
                where.and().in("state", TransferState.COMPLETE.getName(), TransferState.FAILED.getName()); //已完成执行失败
            } else {
                where.and().notIn("state", TransferState.COMPLETE.getName(), TransferState.FAILED.getName()); //不是完成
            }
            // Descending order on time puts the most recent transfer first in the returned list.
            queryBuilder.orderBy("time", false);
            dataList.addAll(queryBuilder.query());
        } catch (SQLException e) {
            e.printStackTrace();
        }
        return dataList;
    }

    /**
     * Same scope as the isComplete overload, but state must equal the given name exactly, so a
     * caller can list, for example, only FAILED rows.
     */
    public static List<TransferHistory> all(String uid, String deviceSn, int type, String state, boolean isSafebox) {
        List<TransferHistory> dataList = new ArrayList<>();
        try {
            QueryBuilder<TransferHistory, Long> queryBuilder = DatabaseHelper.getInstance(MyApplication.getAppContext()).getDao(TransferHistory.class).queryBuilder();
            queryBuilder.where()
                    .eq("uid", uid)
                    .and()
                    .eq("sn", deviceSn)
                    .and()
                    .eq("type", type)
                    .and()
                    .eq("state", state)
                    .and()
                    .eq("isSafeBox", isSafebox)
                    .and()
                    .eq("isBackup", false);
            queryBuilder.orderBy("time", false);
            dataList.addAll(queryBuilder.query());
        } catch (SQLException e) {
            e.printStackTrace();
        }
        return dataList;
    }

    /**
     * Unlike all(), the caller chooses isBackup here, so this can find backup rows as well. The
     * rows must also match both srcPath and toPath exactly. The isComplete split on state works
     * the same way as in all().
     */
    public static List<TransferHistory> query(String uid, String deviceSn, String srcPath, String toPath, boolean isComplete, boolean isBackup, boolean isSafebox) {
        List<TransferHistory> dataList = new ArrayList<>();
        try {
            SelectArg selectArgSrcPath = new SelectArg();
            selectArgSrcPath.setValue(srcPath);
            QueryBuilder<TransferHistory, Long> queryBuilder = DatabaseHelper.getInstance(MyApplication.getAppContext()).getDao(TransferHistory.class).queryBuilder();
            Where where = queryBuilder.where()
                    .eq("uid", uid)
                    .and()
                    .eq("sn", deviceSn)
                    .and()
                    .eq("isSafeBox", isSafebox)
                    .and()
                    .eq("srcPath", new SelectArg(srcPath))
                    .and()
                    .eq("isBackup", isBackup)
                    .and()
                    .eq("toPath", new SelectArg(toPath));

            if (isComplete) {
                where.and().in("state", TransferState.COMPLETE.getName(), TransferState.FAILED.getName()); //已完成执行失败
            } else {
                where.and().notIn("state", TransferState.COMPLETE.getName(), TransferState.FAILED.getName()); //不是完成
            }
            queryBuilder.orderBy("time", false);
            dataList.addAll(queryBuilder.query());
        } catch (SQLException e) {
            e.printStackTrace();
        }
        return dataList;
    }

    /**
     * Returns false for null without touching the database, and true once create has run without a
     * SQLException.
     */
    public static boolean insert(TransferHistory transfer) {
        if (transfer == null) {
            return false;
        }
        try {
            DatabaseHelper.getInstance(MyApplication.getAppContext()).getDao(TransferHistory.class).create(transfer);
            return true;
        } catch (SQLException e) {
            e.printStackTrace();
        }
        return false;
    }

    /**
     * Creates all rows inside one ORMLite batch. Each create that throws is printed and skipped,
     * so true means the batch ran, not that every row was stored. A list that EmptyUtils reports
     * as empty gives false.
     */
    public static boolean insert(final ArrayList<TransferHistory> transferList) {
        if (EmptyUtils.isEmpty(transferList)) {
            return false;
        }
        try {
            final Dao<TransferHistory, Long> dao = DatabaseHelper.getInstance(MyApplication.getAppContext()).getDao(TransferHistory.class);
            dao.callBatchTasks(new Callable<Void>() {
                public Void call() throws Exception {
                    for (TransferHistory transfer : transferList) {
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
     * Removes every row for the user and device, including backup and safebox rows, because no
     * other condition is applied. Rows are loaded first and then deleted one by one through
     * delete(). The sort only sets the deletion order, and each per-row result is ignored, so true
     * only means the query succeeded.
     */
    public static boolean clear(String uid, String deviceSn) {
        try {
            QueryBuilder<TransferHistory, Long> queryBuilder = DatabaseHelper.getInstance(MyApplication.getAppContext()).getDao(TransferHistory.class).queryBuilder();
            queryBuilder.where()
                    .eq("uid", uid)
                    .and()
                    .eq("sn", deviceSn);
            queryBuilder.orderBy("time", false);
            ArrayList<TransferHistory> dataList = new ArrayList<>();
            dataList.addAll(queryBuilder.query());
            for (TransferHistory transfer : dataList) {
                delete(transfer);
            }
            return true;
        } catch (SQLException e) {
            Log.d(TAG, "clear history falied, msg is " + e);
            e.printStackTrace();
            return false;
        }
    }

    /**
     * Filters on the isComplete column, not on state, which is what the all() overloads filter on.
     */
    public static boolean clear(String uid, String deviceSn, int type, boolean isComplete, boolean isSafebox) {
        try {
            long startTime = System.currentTimeMillis();
            DeleteBuilder<TransferHistory, Long> deleteBuilder = DatabaseHelper.getInstance(MyApplication.getAppContext()).getDao(TransferHistory.class).deleteBuilder();
            deleteBuilder.where()
                    .eq("uid", uid)
                    .and()
                    .eq("sn", deviceSn)
                    .and()
                    .eq("type", type)
                    .and()
                    .eq("isComplete", isComplete)
                    .and()
                    .eq("isSafeBox", isSafebox)
                    .and()
                    .eq("isBackup", false);
            // resNum is only logged. The method returns true even when no row matched.
            int resNum = deleteBuilder.delete();
            Log.d(TAG, String.format("Delete %d history use time %sms by DeleteBuilder", resNum, System.currentTimeMillis() - startTime));
            return true;
        } catch (SQLException e) {
            Log.d(TAG, "clear history falied, msg is " + e);
            e.printStackTrace();
        } catch (Exception e) {
            e.printStackTrace();
        }
        return false;
    }

    /**
     * This is the delete counterpart of the state overload of all(), with the same conditions, so
     * it removes exactly the rows that query would list.
     */
    public static boolean clear(String uid, String deviceSn, int type, String state, boolean isSafebox) {
        try {
            long startTime = System.currentTimeMillis();
            DeleteBuilder<TransferHistory, Long> deleteBuilder = DatabaseHelper.getInstance(MyApplication.getAppContext()).getDao(TransferHistory.class).deleteBuilder();
            deleteBuilder.where()
                    .eq("uid", uid)
                    .and()
                    .eq("sn", deviceSn)
                    .and()
                    .eq("type", type)
                    .and()
                    .eq("state", state)
                    .and()
                    .eq("isSafeBox", isSafebox)
                    .and()
                    .eq("isBackup", false);
            int resNum = deleteBuilder.delete();
            Log.d(TAG, String.format("Delete %d history use time %sms by DeleteBuilder", resNum, System.currentTimeMillis() - startTime));
            return true;
        } catch (SQLException e) {
            Log.d(TAG, "clear history falied, msg is " + e);
            e.printStackTrace();
        } catch (Exception e) {
            e.printStackTrace();
        }
        return false;
    }

    /**
     * Deletes the row identified by the id of the given object. Null returns false.
     */
    public static boolean delete(TransferHistory transfer) {
        if (transfer == null) {
            return false;
        }
        try {
            DatabaseHelper.getInstance(MyApplication.getAppContext()).getDao(TransferHistory.class).delete(transfer);
            return true;
        } catch (SQLException e) {
            e.printStackTrace();
        }
        return false;
    }

    /**
     * Loads the rows with this id and deletes that list. It returns true whenever neither step
     * throws, even if no row had the id.
     */
    public static boolean remove(long id) {
        Log.d(TAG, "remove: id " + id);
        try {
            Dao<TransferHistory, Long> dao = DatabaseHelper.getInstance(MyApplication.getAppContext()).getDao(TransferHistory.class);
            QueryBuilder<TransferHistory, Long> queryBuilder = dao.queryBuilder();
            queryBuilder.where().eq("id", id);
            dao.delete(queryBuilder.query()); //根据查询删除
            return true;
        } catch (SQLException e) {
            e.printStackTrace();
        }
        return false;
    }

    /**
     * Not limited by type, state, safebox or backup flag. backupPath is compared with the srcPath
     * column, and the result is true whatever number of rows were removed.
     */
    public static boolean remove(final String uid, final String deviceSn, final String backupPath, final String toPath) {
        try {
            long startTime = System.currentTimeMillis();
            DeleteBuilder<TransferHistory, Long> deleteBuilder = DatabaseHelper.getInstance(MyApplication.getAppContext()).getDao(TransferHistory.class).deleteBuilder();
            deleteBuilder.where()
                    .eq("uid", uid)
                    .and()
                    .eq("sn", deviceSn)
                    .and()
                    .eq("srcPath", new SelectArg(backupPath))
                    .and()
                    .eq("toPath", new SelectArg(toPath));
            int resNum = deleteBuilder.delete();
            Log.d(TAG, String.format("Remove %d history use time %sms by DeleteBuilder", resNum, System.currentTimeMillis() - startTime));
        } catch (SQLException e) {
            e.printStackTrace();
            return false;
        }
        return true;
    }

    /**
     * Writes all fields of the object over the row with the same id. Null returns false.
     */
    public static boolean update(TransferHistory transfer) {
        if (transfer == null) {
            return false;
        }
        try {
            DatabaseHelper.getInstance(MyApplication.getAppContext()).getDao(TransferHistory.class).update(transfer);
            return true;
        } catch (SQLException e) {
            e.printStackTrace();
        }
        return false;
    }

    /**
     * The DeleteBuilder has no where clause, so every TransferHistory row is removed for all users
     * and devices.
     */
    public static boolean clear() {
        try {
            DatabaseHelper.getInstance(MyApplication.getAppContext()).getDao(TransferHistory.class).deleteBuilder().delete();
            return true;
        } catch (SQLException e) {
            e.printStackTrace();
        }
        return false;
    }

    /**
     * 按完成状态删除备份信息
     */
    public static boolean deleteBackup(String uid, String deviceSn, String backupType, boolean iscomplete) {
        Log.d(TAG, "delete Backup uid is " + uid + ", sn is " + deviceSn);
        try {
            DeleteBuilder<TransferHistory, Long> deleteBuilder = DatabaseHelper.getInstance(MyApplication.getAppContext()).getDao(TransferHistory.class).deleteBuilder();
            // Removes only backup rows of the given backupType whose isComplete flag equals the
            // argument. Non-backup transfer rows are left untouched.
            deleteBuilder.where()
                    .eq("uid", uid)
                    .and()
                    .eq("sn", deviceSn)
                    .and()
                    .eq("isComplete", iscomplete) //完成和未完成条件
                    .and()
                    .eq("isBackup", true)
                    .and()
                    .eq("backupType", backupType);
            deleteBuilder.delete();
            return true;
        } catch (SQLException e) {
            e.printStackTrace();
        }
        return false;
    }

    /**
     * 备份删除
     */
    public static boolean deleteBackup(String uid, String deviceSn, String backupPath, String backupType) {
        Log.d(TAG, "deleteBackup uid is " + uid + ", sn is " + deviceSn + ", backup path is " + backupPath);
        try {
            DeleteBuilder<TransferHistory, Long> deleteBuilder = DatabaseHelper.getInstance(MyApplication.getAppContext()).getDao(TransferHistory.class).deleteBuilder();
            // This overload differs from the one above only by its fourth parameter type, String
            // instead of boolean. It always removes incomplete backup rows, matched on the
            // backupPath column.
            deleteBuilder
                    .where()
                    .eq("uid", uid)
                    .and()
                    .eq("sn", deviceSn)
                    .and()
                    .eq("isBackup", true)
                    .and()
                    .eq("isComplete", false)
                    .and()
                    .eq("backupPath", new SelectArg(backupPath))
                    .and()
                    .eq("backupType", backupType);
            deleteBuilder.delete();
            return true;
        } catch (SQLException e) {
            e.printStackTrace();
        }
        return false;
    }

    /**
     * Converts a direction to the stored type code: true gives 1 and false gives 2. This is the
     * value the type filters in this class compare against.
     */
    public static int getTransferType(boolean isDownload) {
        return isDownload ? 1 : 2; //1下载，2上传
    }

    /**
     * Only 1 counts as a download, so 2 or any other value, such as 0, returns false.
     */
    public static boolean isDownload(int transferType) {
        return transferType == 1;
    }
}
