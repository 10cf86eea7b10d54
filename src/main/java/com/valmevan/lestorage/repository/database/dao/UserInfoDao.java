/*
 * Stores and looks up UserInfo rows through ORMLite. It finds a user by uid or by the latest
 * login_at, inserts or overwrites a user keyed on uid, and updates by id.
 */
package com.valmevan.lestorage.repository.database.dao;

import android.database.SQLException;
import android.util.Log;

import com.valmevan.lestorage.MyApplication;
import com.valmevan.lestorage.repository.database.bean.UserInfo;
import com.valmevan.lestorage.repository.database.helper.DatabaseHelper;
import com.j256.ormlite.dao.Dao;
import com.j256.ormlite.stmt.QueryBuilder;

public class UserInfoDao {
    private static final String TAG = UserInfoDao.class.getSimpleName();

    /**
     * Returns the first row with this uid, or null. An android.database.SQLException is printed
     * and gives null, while a checked java.sql.SQLException is rethrown wrapped in a
     * RuntimeException.
     */
    public static UserInfo queryByUid(String uid) {
        try {
            return (UserInfo) DatabaseHelper.getInstance(MyApplication.getAppContext())
                    .getDao(UserInfo.class)
                    .queryForEq("uid", uid)
                    .stream().findFirst().orElse(null);
        } catch (SQLException e) {
            e.printStackTrace();
            return null;
        } catch (java.sql.SQLException e) {
            throw new RuntimeException(e);
        }
    }

    /**
     * 查询上一个登录用户
     */
    public static UserInfo lastUser() {
        UserInfo user = null;
        try {

            QueryBuilder<UserInfo, Long> queryBuilder = DatabaseHelper.getInstance(MyApplication.getAppContext())
                    .getDao(UserInfo.class).queryBuilder();
            // Descending login_at makes queryForFirst return the most recently logged-in user, or
            // null when the table is empty.
            queryBuilder.orderBy("login_at", false);
            user = queryBuilder.queryForFirst();
            if(user != null){
                Log.d(TAG, "Last user: " + user.toString());
            }
        } catch (java.sql.SQLException e) {
            e.printStackTrace();
        }
        return user;
    }

    /**
     * @return <=0 表示失败
     */
    public static long insert(UserInfo user) {
        Log.d(TAG, "Insert user: " + user.toString());
        try {
            Dao<UserInfo, Long> dao = DatabaseHelper.getInstance(MyApplication.getAppContext()).getDao(UserInfo.class);
            // Acts as an upsert keyed on uid. If a row already exists, its id is copied into user
            // so that update overwrites that row instead of creating a second one. The return
            // value is the row count from create or update, so 1 means success and -1 means an
            // exception was caught. A RuntimeException from queryByUid is not caught here.
            UserInfo result = queryByUid(user.getUid());
            if (result == null) {
                Log.d(TAG, "Insert new user: " + user.toString());
               return dao.create(user);
            } else {
                user.setId(result.getId());
                return dao.update(user);
            }
        } catch (SQLException e) {
            e.printStackTrace();
        } catch (java.sql.SQLException e) {
            e.printStackTrace();
        }
        return -1L;
    }

    /**
     * Updates by id and returns false only for null input or a java.sql.SQLException.
     */
    public static boolean update(UserInfo user) {
        if (user == null) {
            return false;
        }
        Log.d(TAG, "Update user: " + user.toString());
        try {
            Dao<UserInfo, Long> dao = DatabaseHelper.getInstance(MyApplication.getAppContext()).getDao(UserInfo.class);
            dao.update(user);
        } catch (java.sql.SQLException e) {
            e.printStackTrace();
            return false;
        }
        return true;
    }
}
