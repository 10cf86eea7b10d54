package com.valmevan.lestorage.utils;

import android.content.Context;

import com.valmevan.lestorage.MyApplication;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class AppVersionUtils {

    /**
     * The installed versionName, or "" when it cannot be read.
     */
    public static String getAppVersion() {
        try {
            Context context = MyApplication.getAppContext();
            String name = context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionName;
            return name == null ? "" : name;
        } catch (Exception e) {
            e.printStackTrace();
            return "";
        }
    }

    /**
     * Keeps the leading dotted numbers of a version name, e.g. "1.2.3-debug" gives "1.2.3".
     */
    public static String formatAppVersion(String version) {
        if (version == null) {
            return "";
        }
        Matcher m = Pattern.compile("^\\d+(\\.\\d+)*").matcher(version.trim());
        return m.find() ? m.group() : version.trim();
    }
}
