/*
 * Reports the size of Glide's photo cache folder as readable text and clears Glide's disk and
 * memory caches, with each clear checking which thread it runs on. Every method reaches Glide
 * through the application context from MyApplication.
 */
package com.valmevan.lestorage.repository.glide;

import android.content.Context;
import android.os.Looper;

import com.bumptech.glide.Glide;
import com.valmevan.lestorage.MyApplication;
import com.valmevan.lestorage.utils.FileUtils;

import java.io.File;
import java.util.Locale;

/**
 * Size and clearing of Glide's image cache.
 */
public class GlideCatchUtil {
    private static GlideCatchUtil instance;

    public static synchronized GlideCatchUtil getInstance() {
        if (instance == null) {
            instance = new GlideCatchUtil();
        }
        return instance;
    }

    private Context getContext() {
        return MyApplication.getAppContext();
    }

    /**
     * Size of the disk cache folder, e.g. "0.0 Byte", "12.50 KB", "3.20 MB".
     */
    public String getCacheSize() {
        try {
            File dir = Glide.getPhotoCacheDir(getContext());
            // A null folder or any exception gives the formatted zero, "0.0 Byte".
            return getFormatSize(dir == null ? 0 : FileUtils.getFolderSize(dir));
        } catch (Exception e) {
            e.printStackTrace();
            return getFormatSize(0);
        }
    }

    /**
     * Clears the disk cache; off the main thread, as Glide requires.
     */
    public void clearCacheDiskSelf() {
        try {
            if (Looper.myLooper() == Looper.getMainLooper()) {
                new Thread(new Runnable() {
                    @Override
                    public void run() {
                        Glide.get(getContext()).clearDiskCache();
                    }
                }).start();
            } else {
                Glide.get(getContext()).clearDiskCache();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Clears the memory cache; Glide allows this only on the main thread.
     */
    public void clearCacheMemory() {
        try {
            // Called from any other thread, this does nothing.
            if (Looper.myLooper() == Looper.getMainLooper()) {
                Glide.get(getContext()).clearMemory();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    private static String getFormatSize(double size) {
        if (size < 1024) {
            // Below 1 KB the raw double is printed, so 512 gives "512.0 Byte".
            return size + " Byte";
        }
        String[] units = {"KB", "MB", "GB", "TB"};
        // Starts at -1 because the loop always runs at least once here (size is at least 1024), so
        // i ends between 0 and 3.
        int i = -1;
        // Divides by 1024 until the value is under 1024 or the unit is TB. For example, 3,355,443
        // bytes becomes 3276.8, then 3.2, giving "3.20 MB"; anything past 1024 TB stays in TB.
        while (size >= 1024 && i < units.length - 1) {
            size /= 1024;
            i++;
        }
        return String.format(Locale.US, "%.2f %s", size, units[i]);
    }
}
