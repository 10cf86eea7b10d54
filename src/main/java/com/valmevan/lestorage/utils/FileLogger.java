/*
 * Sends each message to Logcat and, once init has chosen a file, also appends a formatted line to
 * a rolling log file in the given directory. All state is static and shared, so init must run
 * first. Until then, or while storage is unmounted or the all-files permission is missing,
 * messages reach Logcat only. When the byte count of the current file passes the limit, a new file
 * is started and the oldest matching files beyond maxLogFiles are deleted.
 */
package com.valmevan.lestorage.utils;

import android.content.Context;
import android.os.Environment;
import android.util.Log;

import com.hjq.permissions.XXPermissions;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Date;
import java.util.Locale;

public class FileLogger {
    private static final String TAG = "FileLogger";
    private static Context mContext;
    private static File logDir;
    private static File currentLogFile;
    /**
     * Byte limit derived from megabytes in init.
     */
    private static int maxLogFileSize;
    private static int maxLogFiles;
    private static String preFileName = "log";

    /**
     * Bytes appended to currentLogFile, starting from the file's length at init or zero for a new
     * file; it is not re-read from disk afterwards.
     */
    private static long currentFileSize;

    // 日志等级枚举
    public enum LogLevel {
        DEBUG, INFO, WARN, ERROR
    }

    // 初始化日志管理器
    public static void init(Context context,String path,String preName, int maxFileSizeMB, int maxFiles) {
        // Stored before the writable check, which needs it for the permission lookup.
        mContext = context;
        if (isExternalStorageWritable()) {
            logDir = new File(path);
            if (!logDir.exists()) {
                logDir.mkdirs();
            }
            maxLogFileSize = maxFileSizeMB * 1024 * 1024;
            maxLogFiles = maxFiles;
            preFileName = preName;
            currentLogFile = getLatestLogFile();
            if (currentLogFile == null) {
                currentLogFile = createNewLogFile();
            } else {
                currentFileSize = currentLogFile.length();
            }
        } else {
            Log.e(TAG, "External storage is not writable");
        }
    }

    /**
     * Logcat always gets the message first. The file is reopened in append mode on every call, and
     * rotation happens after the write that crosses the limit, so a file can exceed the limit by
     * up to one message.
     */
    public static void log(LogLevel level, String tag, String message) {
        switch (level) {
            case DEBUG:
                Log.d(tag, message);
                break;
            case INFO:
                Log.i(tag, message);
                break;
            case WARN:
                Log.w(tag, message);
                break;
            case ERROR:
                Log.e(tag, message);
                break;
        }

        if (currentLogFile == null) {
            return;
        }
        if (isExternalStorageWritable()) {
            String logMessage = formatLogMessage(level, tag, message);
            try (BufferedWriter writer = new BufferedWriter(new FileWriter(currentLogFile, true))) {
                writer.write(logMessage);
                // Counts encoded bytes in the default charset, the same charset FileWriter writes
                // with, so multi-byte text is measured as stored.
                currentFileSize += logMessage.getBytes().length;
                if (currentFileSize > maxLogFileSize) {
                    rotateLogFile();
                }
            } catch (IOException e) {
                Log.e(TAG, "Error writing to log file", e);
            }
        }
    }

    public static void d(String tag, String message) {
        log(LogLevel.DEBUG, tag, message);
    }

    public static void i(String tag, String message) {
        log(LogLevel.INFO, tag, message);
    }

    public static void w(String tag, String message) {
        log(LogLevel.WARN, tag, message);
    }

    public static void e(String tag, String message) {
        log(LogLevel.ERROR, tag, message);
    }

    public static void d(String message) {
        // The tag becomes the class of the code that called this method, found by walking the
        // stack.
        String callerClassName = getCallerClassName();
        log(LogLevel.DEBUG, callerClassName, message);
    }

    public static void i(String message) {
        String callerClassName = getCallerClassName();
        log(LogLevel.INFO, callerClassName, message);
    }

    public static void w(String message) {
        String callerClassName = getCallerClassName();
        log(LogLevel.WARN, callerClassName, message);
    }

    public static void e(String message) {
        String callerClassName = getCallerClassName();
        log(LogLevel.ERROR, callerClassName, message);
    }

    /**
     * Produces one line: a timestamp to the second, the level name and the tag in brackets, then
     * the message and a newline.
     */
    private static String formatLogMessage(LogLevel level, String tag, String message) {
        SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.getDefault());
        String timestamp = sdf.format(new Date());
        return String.format("%s [%s] [%s] %s\n", timestamp, level.name(), tag, message);
    }

    /**
     * Matches names that start with the prefix and end in .log, and picks the newest by
     * modification time; it returns null when there are none or the directory cannot be listed.
     */
    private static File getLatestLogFile() {
        File[] files = logDir.listFiles((dir, name) -> name.startsWith(preFileName) && name.endsWith(".log"));
        if (files == null || files.length == 0) {
            return null;
        }
        File latestFile = null;
        for (File file : files) {
            if (latestFile == null || file.lastModified() > latestFile.lastModified()) {
                latestFile = file;
            }
        }
        return latestFile;
    }

    private static File createNewLogFile() {
        // 获取当前日期和小时
        String dateFormat = "MMdd_HH";
        // Names have hour resolution. A rotation within the same hour adds a numeric suffix,
        // so a fresh file is used while the size count restarts at 0.
        String currentDate = new SimpleDateFormat(dateFormat, Locale.getDefault()).format(new Date());
        String logFileName = preFileName + "_" + currentDate + ".log";
        File logFile = new File(logDir, logFileName);
        // Probes suffixes _1, _2 and so on until a name is free, so an existing file is never
        // appended to after a rotation.
        for (int n = 1; logFile.exists(); n++) {
            logFile = new File(logDir, preFileName + "_" + currentDate + "_" + n + ".log");
        }
        try {
            logFile.createNewFile();
            // The byte count is reset and old files are pruned only when creation succeeds; on
            // failure the returned File still becomes current, and FileWriter creates it on the
            // next write.
            currentFileSize = 0;
            cleanUpOldLogFiles();
        } catch (IOException e) {
            Log.e(TAG, "Error creating new log file", e);
        }
        return logFile;
    }

    private static void rotateLogFile() {
        // A new file is started only if one is current; the cleanup below runs in either case.
        if (currentLogFile != null) {
            currentLogFile = createNewLogFile();
        }
        cleanUpOldLogFiles();
    }

    /**
     * Sorts the matching files oldest first and deletes the surplus, leaving maxLogFiles of them.
     * For example, with a limit of 3 and 5 files, the two oldest are deleted; the newly created
     * file is the newest, so it is kept.
     */
    private static void cleanUpOldLogFiles() {
        File[] files = logDir.listFiles((dir, name) -> name.startsWith(preFileName) && name.endsWith(".log"));
        if (files != null && files.length > maxLogFiles) {
            Arrays.sort(files, (f1, f2) -> Long.compare(f1.lastModified(), f2.lastModified()));
            for (int i = 0; i < files.length - maxLogFiles; i++) {
                if (files[i].delete()) {
                    Log.d(TAG, "Deleted old log file: " + files[i].getName());
                } else {
                    Log.e(TAG, "Failed to delete old log file: " + files[i].getName());
                }
            }
        } else {
            Log.d(TAG, "No need to clean up old log files");
        }
    }

    /**
     * Requires both a mounted external storage state and the MANAGE_EXTERNAL_STORAGE grant,
     * checked on every log call and not just at init.
     */
    public static boolean isExternalStorageWritable() {
        String state = Environment.getExternalStorageState();
        if (!Environment.MEDIA_MOUNTED.equals(state)) {
            return false;
        }
        if (!XXPermissions.isGranted(mContext, "android.permission.MANAGE_EXTERNAL_STORAGE")) {
            return false;
        }
        return true;
    }

    /**
     * Skips this class's own frames and any frame whose class name starts with java.lang.Thread,
     * returning the first other class name, or "Unknown" when none is left.
     */
    private static String getCallerClassName() {
        StackTraceElement[] stackTraceElements = Thread.currentThread().getStackTrace();
        for (int i = 1; i < stackTraceElements.length; i++) {
            StackTraceElement element = stackTraceElements[i];
            if (!element.getClassName().equals(FileLogger.class.getName()) && element.getClassName().indexOf("java.lang.Thread") != 0) {
                return element.getClassName();
            }
        }
        return "Unknown";
    }

}
