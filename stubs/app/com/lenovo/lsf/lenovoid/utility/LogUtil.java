// Part of the stand-in for the sign-in SDK (com.lenovo.lsf.lenovoid.utility): the SDK's log, which
// LenovoIDApi.removeLog switches off.
package com.lenovo.lsf.lenovoid.utility;

import android.util.Log;

public final class LogUtil {
    private static boolean enabled = true;

    private LogUtil() {
    }

    public static void setEnabled(boolean on) {
        enabled = on;
    }

    public static void log(String tag, String message) {
        if (enabled) {
            Log.d(tag, message);
        }
    }
}
