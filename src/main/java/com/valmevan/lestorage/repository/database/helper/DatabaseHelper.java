/*
 * Opens the app's SQLite file through OrmLite and creates its tables from the bean classes listed
 * in TABLES. getInstance hands out one shared helper, and DAOs come from it through getDao.
 * Creating the file runs onCreate. Raising DATABASE_VERSION makes the next open run onUpgrade,
 * which drops every listed table and creates it again, so stored rows do not survive a version
 * change.
 */
package com.valmevan.lestorage.repository.database.helper;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;

import com.j256.ormlite.android.apptools.OrmLiteSqliteOpenHelper;
import com.j256.ormlite.dao.Dao;
import com.j256.ormlite.support.ConnectionSource;
import com.j256.ormlite.table.TableUtils;
import com.valmevan.lestorage.repository.database.bean.BackupFile;
import com.valmevan.lestorage.repository.database.bean.BackupSettings;
import com.valmevan.lestorage.repository.database.bean.HomeTool;
import com.valmevan.lestorage.repository.database.bean.TransferHistory;
import com.valmevan.lestorage.repository.database.bean.TransferTemp;
import com.valmevan.lestorage.repository.database.bean.UserInfo;
import com.valmevan.lestorage.repository.database.bean.UserSettings;

import java.sql.SQLException;

/**
 * The app's one SQLite database, holding a table for each bean the DAOs use.
 */
public class DatabaseHelper extends OrmLiteSqliteOpenHelper {
    private static final String DATABASE_NAME = "lestorage.db";
    private static final int DATABASE_VERSION = 1;
    /**
     * A bean gets a table only if it is listed here; onCreate and onUpgrade both walk this array
     * in order.
     */
    private static final Class<?>[] TABLES = {BackupFile.class, BackupSettings.class, HomeTool.class,
            TransferHistory.class, TransferTemp.class, UserInfo.class, UserSettings.class};

    private static DatabaseHelper instance;

    private DatabaseHelper(Context context) {
        super(context, DATABASE_NAME, null, DATABASE_VERSION);
    }

    public static synchronized DatabaseHelper getInstance(Context context) {
        if (instance == null) {
            // The application context is kept, so the long-lived singleton does not hold on to the
            // Activity that first asked for it.
            instance = new DatabaseHelper(context.getApplicationContext());
        }
        return instance;
    }

    @Override
    public void onCreate(SQLiteDatabase database, ConnectionSource connectionSource) {
        try {
            for (Class<?> table : TABLES) {
                TableUtils.createTableIfNotExists(connectionSource, table);
            }
        } catch (SQLException e) {
            // onCreate cannot throw SQLException, so a failed CREATE is rethrown unchecked and
            // opening the database fails.
            throw new RuntimeException(e);
        }
    }

    @Override
    public void onUpgrade(SQLiteDatabase database, ConnectionSource connectionSource, int oldVersion, int newVersion) {
        try {
            for (Class<?> table : TABLES) {
                // The true flag ignores errors, so a table missing from an older file does not
                // stop the drop loop.
                TableUtils.dropTable(connectionSource, table, true);
            }
        } catch (SQLException e) {
            throw new RuntimeException(e);
        }
        onCreate(database, connectionSource);
    }

    /**
     * Raw Dao, so callers may bind it to the id type they query with.
     */
    @SuppressWarnings({"rawtypes", "unchecked"})
    @Override
    public synchronized Dao getDao(Class clazz) throws SQLException {
        return super.getDao(clazz);
    }
}
