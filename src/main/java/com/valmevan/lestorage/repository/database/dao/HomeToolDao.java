/*
 * Stores, for each device sn, user and admin value, the list of tool type ints shown as
 * home-screen tools, in HomeTool rows. queryAll and query read the first matching row; queryAll
 * turns its list into ToolInfo objects in stored order. insertDefault seeds a row with four tools,
 * the list overloads write inside callBatchTasks, and update, delete and clear change or remove
 * rows. Exceptions are printed and returned as an empty list, null, -1 or false.
 */
package com.valmevan.lestorage.repository.database.dao;

import android.util.Log;

import com.valmevan.lestorage.MyApplication;
import com.valmevan.lestorage.model.device.bean.ModuleTypeInfo;
import com.valmevan.lestorage.model.device.bean.ToolInfo;
import com.valmevan.lestorage.repository.database.bean.HomeTool;
import com.valmevan.lestorage.repository.database.helper.DatabaseHelper;
import com.valmevan.lestorage.utils.EmptyUtils;
import com.j256.ormlite.dao.Dao;
import com.j256.ormlite.stmt.DeleteBuilder;
import com.j256.ormlite.stmt.QueryBuilder;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;

/**
 * 桌面工具
 */
public class HomeToolDao {

    private static final String TAG = "HomeToolDao";

    public static ArrayList<ToolInfo> queryAll(String sn, String username, int admin) {
        ArrayList<ToolInfo> toolInfos = new ArrayList<ToolInfo>();
        try {
            Dao<HomeTool, Integer> dao = DatabaseHelper.getInstance(MyApplication.getAppContext()).getDao(HomeTool.class);
            QueryBuilder<HomeTool, Integer> builder = dao.queryBuilder();
            // The username parameter is matched against the "uid" column. All three conditions
            // must hold.
            builder.where()
                    .eq("uid", username)
                    .and()
                    .eq("admin", admin)
                    .and()
                    .eq("sn", sn);
            // Only the first matching row is used. Its tool list keeps its order, so stored
            // [backup, usb] yields two ToolInfo objects in that same order; a missing row or a
            // null list yields an empty result.
            HomeTool tool = builder.queryForFirst();
            if (tool != null) {
                List<Integer> tools = tool.getTools();
                if (tools != null) {
                    for (int i = 0; i < tools.size(); i++) {
                        toolInfos.add(new ToolInfo(tools.get(i)));
                    }
                }
            }
        } catch (SQLException e) {
            e.printStackTrace();
        }
        return toolInfos;
    }

    /**
     * 通过用户名查询HomeTool记录
     *
     * @return
     */
    public static HomeTool query(String sn, String username, int admin) {
        HomeTool tool = null;
        try {
            Dao<HomeTool, Integer> dao = DatabaseHelper.getInstance(MyApplication.getAppContext()).getDao(HomeTool.class);
            QueryBuilder<HomeTool, Integer> builder = dao.queryBuilder();
            builder.where()
                    .eq("uid", username)
                    .and()
                    .eq("admin", admin)
                    .and()
                    .eq("sn", sn);
            tool = builder.queryForFirst();
        } catch (SQLException e) {
            e.printStackTrace();
        }
        return tool;
    }


    /**
     * The defaults are, in order: backup, external storage, USB and phone download. The row is
     * created unconditionally, with no check for an existing row for the same sn, user and admin.
     */
    public static long insertDefault(String sn, String username, int admin) {
        List<Integer> defaultTools = new ArrayList<>();
        defaultTools.add(ModuleTypeInfo.TOOL_BACKUP);
        defaultTools.add(ModuleTypeInfo.TOOL_EXTERNAL_STORAGE);
        defaultTools.add(ModuleTypeInfo.TOOL_USB);
        defaultTools.add(ModuleTypeInfo.TOOL_PHONE_DOWNLOAD);
        HomeTool tool = new HomeTool(sn, username, defaultTools, admin);
        long id = -1;
        try {
            Dao<HomeTool, Integer> dao = DatabaseHelper.getInstance(MyApplication.getAppContext()).getDao(HomeTool.class);
            // Dao.create returns the number of rows inserted, so the value returned is 1 on
            // success rather than a row id; -1 remains on failure. Any Exception is caught here,
            // not just SQLException.
            id = dao.create(tool);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return id;
    }

    /**
     * 插入 一条记录
     *
     * @param homeTool
     * @return
     */
    public static long insert(HomeTool homeTool) {
        // Logging happens before the null check, so a null argument is logged and then returns -1.
        Log.d(TAG, "Insert HomeTool: " + homeTool);
        if (homeTool == null) {
            return -1;
        }
        long id = -1;
        try {
            Dao<HomeTool, Integer> dao = DatabaseHelper.getInstance(MyApplication.getAppContext()).getDao(HomeTool.class);
            // As in insertDefault, create gives a row count, so success returns 1.
            id = dao.create(homeTool);
        } catch (SQLException e) {
            e.printStackTrace();
        }
        return id;
    }

    /**
     * 插入 多条记录
     * @param homeToolList
     * @return
     */
    public static boolean insert(final List<HomeTool> homeToolList) {

        try {
            final Dao<HomeTool, Integer> dao = DatabaseHelper.getInstance(MyApplication.getAppContext()).getDao(HomeTool.class);

            // callBatchTasks runs the whole loop as one batch. Each create's SQLException is
            // caught inside the loop, so one failing row does not stop the rest, and true is still
            // returned. Exceptions that escape the batch reach the outer catch and give false.
            dao.callBatchTasks(new Callable<Object>() {
                @Override
                public Object call() throws Exception {
                    for (HomeTool tool : homeToolList) {
                        try {
                            dao.create(tool);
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
     * 更新一条记录
     *
     * @param homeTool
     * @return
     */
    public static boolean update(HomeTool homeTool) {
        if (homeTool == null) {
            return false;
        }
        Log.d(TAG, "Update HomeTool: " + homeTool.toString());
        try {
            Dao<HomeTool, Integer> dao = DatabaseHelper.getInstance(MyApplication.getAppContext()).getDao(HomeTool.class);
            // Unlike BackupFileDao.update, this returns true only when at least one row was
            // actually updated.
            int update = dao.update(homeTool);
            if (update > 0) {
                return true;
            }
        } catch (SQLException e) {
            e.printStackTrace();
        }
        return false;
    }

    /**
     * 更新多条记录
     *
     * @param toolList
     * @return
     */
    public static boolean update(final ArrayList<HomeTool> toolList) {
        // An empty list returns false before the database is touched.
        if (EmptyUtils.isEmpty(toolList)) {
            return false;
        }
        try {
            final Dao<HomeTool, Integer> dao = DatabaseHelper.getInstance(MyApplication.getAppContext()).getDao(HomeTool.class);
            dao.callBatchTasks(new Callable<Void>() {
                public Void call() {
                    // Per-row update failures are printed and skipped, so true means the batch
                    // finished, not that every row changed.
                    for (HomeTool tool : toolList) {
                        try {
                            dao.update(tool);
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
     * 删除一条记录
     *
     * @param homeTool
     * @return
     */
    public static boolean delete(HomeTool homeTool) {
        if (homeTool == null) {
            return false;
        }
        try {
            Dao<HomeTool, Integer> dao = DatabaseHelper.getInstance(MyApplication.getAppContext()).getDao(HomeTool.class);
            // The method returns true once the delete runs without an exception, even if no row
            // matched.
            dao.delete(homeTool);
            return true;
        } catch (SQLException e) {
            e.printStackTrace();
        }
        return false;
    }

    /**
     * 清除HomeToolDao信息
     * @param sn
     * @param uid
     * @param admin
     * @return
     */
    public static boolean clear(String sn, String uid, int admin) {
        try {
            Dao<HomeTool, String> dao = DatabaseHelper.getInstance(MyApplication.getAppContext()).getDao(HomeTool.class);
            DeleteBuilder<HomeTool, String> builder = dao.deleteBuilder();
            // Removes every row matching the uid, admin and sn, and returns true even if nothing
            // matched.
            builder.where()
                    .eq("uid", uid)
                    .and()
                    .eq("admin", admin)
                    .and()
                    .eq("sn", sn);
            builder.delete();
            return true;
        } catch (SQLException e) {
            e.printStackTrace();
        }
        return false;
    }
}
