/*
 * Stateless helpers for byte-size and time text, network status, and IPv4 and phone-number checks.
 * The regex patterns are compiled once as constants and shared by every call.
 */
package com.valmevan.lestorage.utils;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.regex.Pattern;

public class Utils {
    private static final String DEFAULT_TIME_FMT = "yyyy-MM-dd HH:mm:ss";
    private static final Pattern PHONE = Pattern.compile("^1[3-9]\\d{9}$");
    private static final Pattern IPV4 = Pattern.compile(
            "^((25[0-5]|2[0-4]\\d|1\\d\\d|[1-9]?\\d)\\.){3}(25[0-5]|2[0-4]\\d|1\\d\\d|[1-9]?\\d)$");

    /**
     * Bytes as text with two decimals, e.g. 0 gives "0 B", 1536 gives "1.50 KB".
     */
    public static String formatSize(long size) {
        // Values under 1024, including negatives, skip unit scaling and print as whole bytes.
        if (size < 1024) {
            return size + " B";
        }
        String[] units = {"KB", "MB", "GB", "TB", "PB"};
        double value = size;
        // i starts at -1 so the first division selects KB. For example, 5368709120 is divided
        // three times to 5.0 with i=2, giving "5.00 GB". The loop stops at PB, so larger values
        // stay above 1024 PB.
        int i = -1;
        while (value >= 1024 && i < units.length - 1) {
            value /= 1024;
            i++;
        }
        return String.format(Locale.US, "%.2f %s", value, units[i]);
    }

    /**
     * Seconds since the epoch as local time, "yyyy-MM-dd HH:mm:ss".
     */
    public static String fmtTimeByZone(long seconds) {
        return fmtTimeByZone(seconds, DEFAULT_TIME_FMT);
    }

    public static String fmtTimeByZone(long seconds, String fmt) {
        // Seconds are scaled to milliseconds for Date and formatted in the default time zone. A
        // new SimpleDateFormat is built on each call because that class is not thread-safe.
        return new SimpleDateFormat(fmt, Locale.getDefault()).format(new Date(seconds * 1000));
    }

    /**
     * Milliseconds as "mm:ss", or "h:mm:ss" from one hour on.
     */
    public static String stringForTime(long timeMs) {
        // Negative durations are clamped to zero, giving "00:00".
        if (timeMs < 0) {
            timeMs = 0;
        }
        long totalSeconds = timeMs / 1000;
        long seconds = totalSeconds % 60;
        // For example, 3725000 ms is 3725 s, which is 1 h, 2 min and 5 s, giving "1:02:05".
        // Minutes wrap at 60 because hours carry the rest.
        long minutes = (totalSeconds / 60) % 60;
        long hours = totalSeconds / 3600;
        if (hours > 0) {
            return String.format(Locale.US, "%d:%02d:%02d", hours, minutes, seconds);
        }
        return String.format(Locale.US, "%02d:%02d", minutes, seconds);
    }

    public static boolean isNetworkAvailable(Context context) {
        ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        if (cm == null) {
            return false;
        }
        NetworkInfo info = cm.getActiveNetworkInfo();
        // No active network, or one that is not connected, counts as unavailable.
        return info != null && info.isConnected();
    }

    /**
     * A dotted IPv4 address, each part 0-255.
     */
    public static boolean isAvailableIp(String ip) {
        return ip != null && IPV4.matcher(ip).matches();
    }

    /**
     * An 11-digit mainland mobile number starting with 13-19.
     */
    public static boolean isValidPhoneNumber(String phone) {
        return phone != null && PHONE.matcher(phone.trim()).matches();
    }
}
