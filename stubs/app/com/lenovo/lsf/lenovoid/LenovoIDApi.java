// Stand-in for the sign-in SDK's entry point (com.lenovo.lsf.lenovoid.LenovoIDApi). It reaches no service: it
// keeps one local account (LocalUserAuth) that its account page signs in, and hands out a sign-in token for it
// that the cloud stand-in can check: "st-" + account + "-" + hex HMAC-SHA256(SECRET, account).
package com.lenovo.lsf.lenovoid;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import com.lenovo.lsf.account.PsUserSettingActivity;
import com.lenovo.lsf.lenovoid.userauth.LocalUserAuth;
import com.lenovo.lsf.lenovoid.utility.LogUtil;

import java.nio.charset.StandardCharsets;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

public final class LenovoIDApi {
    private static final String SECRET = "local-signin-secret";
    private static String realm;

    private LenovoIDApi() {
    }

    public static void init(Context context, String realm, Bundle options) {
        LenovoIDApi.realm = realm;
    }

    public static void removeLog(boolean remove) {
        LogUtil.setEnabled(!remove);
    }

    public static LOGIN_STATUS getStatus(Context context) {
        return LocalUserAuth.getUserName(context) != null ? LOGIN_STATUS.ONLINE : LOGIN_STATUS.OFFLINE;
    }

    /** Opens the account page: the account's details when signed in, else the sign-in page. */
    public static void showAccountPage(Context context, String realm, Bundle options) {
        Intent intent = new Intent(context, PsUserSettingActivity.class);
        intent.putExtra("appPackageName", context.getPackageName());
        if (!(context instanceof android.app.Activity)) {
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        }
        context.startActivity(intent);
    }

    /** The signed-in account's token for the realm given to init, or null. */
    public static String getStData(Context context, String realm) {
        String account = LocalUserAuth.getUserName(context);
        if (account == null || !realm.equals(LenovoIDApi.realm)) {
            return null;
        }
        return "st-" + account + "-" + sign(account);
    }

    public static AccountInfo getUserId(Context context, String stData, String realm) {
        return lookUp(context, stData);
    }

    public static AccountInfo getAccountInfo(Context context, String stData, String realm) {
        return lookUp(context, stData);
    }

    public static void getUkiInfo(Context context, OnUkiInfoListener listener, String realm) {
        String account = LocalUserAuth.getUserName(context);
        if (account == null) {
            listener.onResult(new UkiInfo("", "not_signed_in"));
        } else {
            listener.onResult(new UkiInfo("User" + account.substring(Math.max(0, account.length() - 4)), ""));
        }
    }

    public static void setLogout(Context context) {
        LocalUserAuth.setUserName(context, null);
    }

    /** The user id is "uid-" + the account name, the phone number is the account name. */
    private static AccountInfo lookUp(Context context, String stData) {
        String account = LocalUserAuth.getUserName(context);
        if (account == null || stData == null || !stData.equals("st-" + account + "-" + sign(account))) {
            return new AccountInfo("", "", "invalid sign-in token");
        }
        return new AccountInfo("uid-" + account, account, "");
    }

    private static String sign(String account) {
        try {
            Mac mac = Mac.getInstance("HmacSHA256");
            mac.init(new SecretKeySpec(SECRET.getBytes(StandardCharsets.UTF_8), "HmacSHA256"));
            StringBuilder hex = new StringBuilder();
            for (byte b : mac.doFinal(account.getBytes(StandardCharsets.UTF_8))) {
                hex.append(String.format("%02x", b));
            }
            return hex.toString();
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }
}
