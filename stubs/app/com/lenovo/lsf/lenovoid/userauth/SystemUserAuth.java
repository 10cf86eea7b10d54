// Part of the stand-in for the sign-in SDK (com.lenovo.lsf.lenovoid.userauth): the account signed in system-wide,
// read from Android's AccountManager.
package com.lenovo.lsf.lenovoid.userauth;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.content.Context;

import com.lenovo.lsf.lenovoid.data.AccountDataManager;

public final class SystemUserAuth {
    private SystemUserAuth() {
    }

    /** The name of the first system account of the sign-in type, or null. */
    public static String getUserName(Context context) {
        Account[] accounts = AccountManager.get(context).getAccountsByType(AccountDataManager.ACCOUNT_TYPE);
        return accounts.length > 0 ? accounts[0].name : null;
    }
}
