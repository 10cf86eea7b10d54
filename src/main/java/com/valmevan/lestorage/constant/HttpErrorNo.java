/*
 * Turns request failures into user-facing text. Negative server error codes are looked up in a
 * static map of string resource ids, filled once when the class loads, and unmapped codes fall
 * back to the caller's default text. Throwables are sorted by type into parse, timeout or default
 * messages. Every lookup that finds text reads it through the shared context, which
 * MyApplication.onCreate sets via setContext.
 */
package com.valmevan.lestorage.constant;

import android.content.Context;

import com.google.gson.JsonParseException;
import com.valmevan.lestorage.MyApplication;
import com.valmevan.lestorage.R;
import com.valmevan.lestorage.utils.FileLogger;

import java.net.SocketTimeoutException;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;

public class HttpErrorNo {
    public static final int ERROR_DEVICE_BOUND = -4002;
    public static final int ERROR_FILE_AREA_BAN = -1012;
    public static final int ERROR_FILE_AREA_BUSY = -1022;
    public static final int ERROR_FILE_NAME_EXIST = -5103;
    public static final int ERROR_INVALID_TOKEN = -1001;
    public static final int ERROR_INVITE_CODE_EXPIRED = -4102;
    public static final int ERROR_INVITE_CODE_INVALID = -4101;
    public static final int ERROR_INVITE_CODE_USED = -4103;
    public static final int ERROR_INVITE_CODE_USER_EXIST = -4104;
    public static final int ERROR_NO_UPGRADE_VERSION = -1101;
    public static final int ERROR_PARAMS = -1002;
    public static final int ERROR_PASSWORD_INVALID = -2002;

    /**
     * Unlike the neighbouring safebox codes, ERROR_SAFEBOX_SECRET has no map entry, so getErrorMsg
     * returns the caller's default for it; ERROR_NO_UPGRADE_VERSION and ERROR_UPGRADE_ING are
     * unmapped as well.
     */
    public static final int ERROR_SAFEBOX_SECRET = -5202;

    public static final int ERROR_SAFEBOX_SECRET_LOCK = -5203;

    public static final int ERROR_SAFEBOX_LOGOFF = -5205;

    public static final int ERROR_SAFEBOX_NOT_INIT = -5200;
    public static final int ERROR_SATA_NOT_READ = -1110;
    public static final int ERROR_SMS_INVALID = -2003;
    public static final int ERROR_SMS_SID_INVALID = -2004;
    public static final int ERROR_UPGRADE_ING = -1102;
    public static final int ERROR_USER_DISABLE = -2001;
    public static final int ERROR_USER_EXIST = -1005;
    public static final int ERROR_USER_NOT_EXIST = -2000;
    public static final int ERROR_USER_NO_PERM = -1003;
    /**
     * This is read once at class load, is null if the class loads before MyApplication.onCreate
     * has run, and is replaced by setContext.
     */
    private static Context context = MyApplication.getAppContext();
    /**
     * These positive client-side codes are kept apart from the negative server codes, and none is
     * in errorMessages, so getErrorMsg(int, ...) returns the default for them.
     */
    public static final int ERR_DEFAULT = 1000;
    public static final int ERR_NETWORK = 1001;
    public static final int ERR_PARSE = 1002;
    public static final int ERR_TIMEOUT = 1003;
    public static final int ERR_UNABLE_HOST = 1004;
    private static final Map<Integer, Integer> errorMessages = new HashMap<>();
    private static final String TAG = "HttpErrorNo";

    public static void setContext(Context mContext) {
        context = mContext;
    }

    static {
        errorMessages.put(ERROR_INVALID_TOKEN, R.string.error_invalid_token);
        errorMessages.put(ERROR_PARAMS, R.string.error_params);
        errorMessages.put(ERROR_USER_EXIST, R.string.error_user_exist);
        errorMessages.put(ERROR_USER_NOT_EXIST, R.string.error_user_not_exist);
        errorMessages.put(ERROR_USER_DISABLE, R.string.error_user_disable);
        errorMessages.put(ERROR_PASSWORD_INVALID, R.string.error_password_invalid);
        errorMessages.put(ERROR_SMS_INVALID, R.string.error_sms_invalid);
        errorMessages.put(ERROR_SMS_SID_INVALID, R.string.error_sms_sid_invalid);
        errorMessages.put(ERROR_DEVICE_BOUND, R.string.error_device_bound);
        errorMessages.put(ERROR_SATA_NOT_READ, R.string.error_storage_not_ready);
        errorMessages.put(ERROR_INVITE_CODE_INVALID, R.string.error_invite_code_invalid);
        errorMessages.put(ERROR_INVITE_CODE_EXPIRED, R.string.error_invite_code_expired);
        errorMessages.put(ERROR_INVITE_CODE_USED, R.string.error_invite_code_used);
        errorMessages.put(ERROR_INVITE_CODE_USER_EXIST, R.string.error_invite_code_user_exist);
        errorMessages.put(ERROR_USER_NO_PERM, R.string.error_user_no_perm);
        errorMessages.put(ERROR_FILE_AREA_BAN, R.string.error_file_area_ban);
        errorMessages.put(ERROR_FILE_AREA_BUSY, R.string.error_file_area_busy);
        errorMessages.put(ERROR_FILE_NAME_EXIST, R.string.error_file_name_exist);
        errorMessages.put(ERROR_SAFEBOX_LOGOFF, R.string.safebox_logoff);
        errorMessages.put(ERROR_SAFEBOX_SECRET_LOCK, R.string.safebox_error_lock);
        errorMessages.put(ERROR_SAFEBOX_NOT_INIT, R.string.safebox_error_not_init);
    }

    public static String getErrorMsg(int err, String defMsg) {
        return getErrorMsg(err, defMsg, false);
    }

    /**
     * A known code with withCode true gets the code appended, so -1001 gives the token text
     * followed by (-1001). An unknown code returns defMsg unchanged, even when it is null, and
     * withCode has no effect.
     */
    public static String getErrorMsg(int err, String defMsg, boolean withCode) {
        Integer resId = errorMessages.get(err);
        if (resId != null) {
            return appendErrorCode(context.getString(resId.intValue()), err, withCode);
        }
        return defMsg;
    }

    private static String appendErrorCode(String msg, int err, boolean withCode) {
        return withCode ? msg + "(" + err + ")" : msg;
    }

    /**
     * The checks run in order. The Gson and org.json parse exceptions share one message, a
     * SocketTimeoutException gets the timeout text, and null or any other Throwable, such as a
     * connection failure, gets the default text.
     */
    public static String getErrorMsg(Throwable e) {
        // The log line is null-safe, so a null Throwable is still logged before the null branch
        // below.
        FileLogger.d(TAG, "getErrorMsg: " + (e != null ? e.getMessage() : null));
        if (e == null) {
            return context.getString(R.string.request_error_default);
        }
        if (e instanceof JsonParseException) {
            return context.getString(R.string.request_error_parse);
        }
        if (e instanceof JSONException) {
            return context.getString(R.string.request_error_parse);
        }
        if (e instanceof SocketTimeoutException) {
            return context.getString(R.string.request_error_timeout);
        }
        return context.getString(R.string.request_error_default);
    }
}
