// Part of the stand-in for the sign-in SDK (com.lenovo.lsf.lenovoid.data): reads the data stored with a
// system account through Android's AccountManager.
package com.lenovo.lsf.lenovoid.data;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.content.Context;

public final class AccountDataManager {
    public static final String ACCOUNT_TYPE = "LenovoUser";
    private static final AccountDataManager INSTANCE = new AccountDataManager();

    private AccountDataManager() {
    }

    public static AccountDataManager getInstance() {
        return INSTANCE;
    }

    /** The value stored under key with the account, or null when the account is not of accountType. */
    public String getAccountData(Context context, String accountType, String key, Account account) {
        if (!accountType.equals(account.type)) {
            return null;
        }
        return AccountManager.get(context).getUserData(account, key);
    }
}
