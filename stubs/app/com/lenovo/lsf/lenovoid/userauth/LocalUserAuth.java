// Part of the stand-in for the sign-in SDK (com.lenovo.lsf.lenovoid.userauth): the one local account and
// whether it is signed in, kept in the app's preferences.
package com.lenovo.lsf.lenovoid.userauth;

import android.content.Context;
import android.content.SharedPreferences;

public final class LocalUserAuth {
    /** The account the sign-in page signs in. */
    public static final String LOCAL_ACCOUNT = "13800000000";
    private static final String PREFS = "local_signin";
    private static final String KEY_USER = "user_name";

    private LocalUserAuth() {
    }

    /** The signed-in account, or null. */
    public static String getUserName(Context context) {
        return prefs(context).getString(KEY_USER, null);
    }

    /** Signs the account in, or out when null. */
    public static void setUserName(Context context, String userName) {
        prefs(context).edit().putString(KEY_USER, userName).apply();
    }

    private static SharedPreferences prefs(Context context) {
        return context.getApplicationContext().getSharedPreferences(PREFS, Context.MODE_PRIVATE);
    }
}
