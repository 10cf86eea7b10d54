/*
 * Stores single values in one private SharedPreferences file under the application context. The
 * runtime class of the value or default picks the typed put or get call. Each write opens its own
 * editor, applies one change and commits it synchronously, returning whether it reached storage.
 */
package com.valmevan.lestorage.repository.database;

import android.content.Context;
import android.content.SharedPreferences;

import com.valmevan.lestorage.MyApplication;

public class SharedPreferencesHelper {

    private static final String SHARED_PREFERENCES_NAME = "FusionOne";

    /**
     * 按值的类型保存，其他类型按字符串保存
     */
    public static boolean put(String key, Object value) {
        SharedPreferences.Editor editor = MyApplication.getAppContext().getSharedPreferences(SHARED_PREFERENCES_NAME,
                Context.MODE_PRIVATE).edit();
        if (value instanceof String) {
            editor.putString(key, (String) value);
        } else if (value instanceof Integer) {
            editor.putInt(key, (Integer) value);
        } else if (value instanceof Float) {
            editor.putFloat(key, (Float) value);
        } else if (value instanceof Long) {
            editor.putLong(key, (Long) value);
        } else if (value instanceof Boolean) {
            editor.putBoolean(key, (Boolean) value);
        } else {
            // A Double, for example, lands here and is saved as its text; a null value throws
            // NullPointerException here before anything is written.
            editor.putString(key, value.toString());
        }
        return editor.commit();
    }

    /**
     * The class of defValue picks the getter, so a value must be read with a default of the type
     * it was stored as; SharedPreferences throws ClassCastException when the stored type differs.
     */
    public static Object get(String key, Object defValue) {
        SharedPreferences preferences = MyApplication.getAppContext().getSharedPreferences(SHARED_PREFERENCES_NAME,
                Context.MODE_PRIVATE);

        if (defValue instanceof String) {
            return preferences.getString(key, (String) defValue);
        } else if (defValue instanceof Integer) {
            return preferences.getInt(key, (Integer) defValue);
        } else if (defValue instanceof Boolean) {
            return preferences.getBoolean(key, (Boolean) defValue);
        } else if (defValue instanceof Float) {
            return preferences.getFloat(key, (Float) defValue);
        } else if (defValue instanceof Long) {
            return preferences.getLong(key, (Long) defValue);
        }
        // A null default or any class other than String, Integer, Boolean, Float or Long returns
        // null without reading, even when the key exists.
        return null;
    }

    public static boolean remove(String key) {
        SharedPreferences.Editor editor = MyApplication.getAppContext().getSharedPreferences(SHARED_PREFERENCES_NAME,
                Context.MODE_PRIVATE).edit();
        editor.remove(key);
        return editor.commit();
    }
}
