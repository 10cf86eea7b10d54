/*
 * Works as a pass-through screen for account settings. onCreate reads the launching intent to find
 * the signed-in user name and the calling app's package and signature. onResume then opens either
 * the account-info screen or the login screen and finishes this activity. The two methods share
 * data only through the instance fields, which the activity lifecycle fills in onCreate before
 * onResume reads them.
 */
package com.lenovo.lsf.account;

import android.accounts.Account;
import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.text.TextUtils;

import com.lenovo.lsf.lenovoid.data.AccountDataManager;
import com.lenovo.lsf.lenovoid.ui.AccountInfoActivity;
import com.lenovo.lsf.lenovoid.ui.PsLoginActivity;
import com.lenovo.lsf.lenovoid.userauth.LocalUserAuth;
import com.lenovo.lsf.lenovoid.userauth.SystemUserAuth;
import com.lenovo.lsf.lenovoid.utility.LogUtil;
import com.lenovo.lsf.lenovoid.utility.SignatureUtil;
import com.lenovo.lsf.lenovoid.utility.SourceReporter;

public class PsUserSettingActivity extends Activity {

    /**
     * Null means no signed-in user was found, and onResume uses exactly this test to choose
     * between the account-info and login screens.
     */
    private String accountName = null;
    private Account account = null;

    private String appPackageName;
    private String appSign;

    private String rid = null;
    private String callAppName = null;
    private String source = null;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        Intent intent = getIntent();
        // The "account" extra may hold either a String or an Account, so the String read comes
        // first. Any failure is only logged, which leaves accountName null for the next fallback.
        try{
            accountName = intent.getStringExtra("account");
        }catch(Exception e){
            LogUtil.log("PsUserSettingActivity", e.toString());
        }
        if( null == accountName){
            try{
                account = intent.getParcelableExtra("account");
                if (account != null) {
                    // The displayed name is looked up under the UserName key of the stored
                    // LenovoUser data; a null result falls through to the package-based fallback
                    // below.
                    accountName = AccountDataManager.getInstance().getAccountData(this, "LenovoUser", "UserName", account);
                }
            }catch(Exception e){
                LogUtil.log("PsUserSettingActivity", e.toString());
            }
            if( null == accountName){
                // As the last fallback, the system-wide user store is asked when running inside
                // com.lenovo.lsf.user, and the app-local one otherwise.
                if ("com.lenovo.lsf.user".equals(getPackageName())) {
                    accountName = SystemUserAuth.getUserName(this);
                } else {
                    accountName = LocalUserAuth.getUserName(this);
                }
            }
        }

        callAppName = intent.getStringExtra("appName");
        appPackageName = intent.getStringExtra("appPackageName");
        appSign = intent.getStringExtra("appSign");

        source = intent.getStringExtra("source");
        
        if (!TextUtils.isEmpty(source)) {
            SourceReporter.report(source);

            // Package and signature are derived from source only when the caller supplied neither;
            // if just one was given, both stay as passed.
            if (appPackageName == null && appSign == null) {
                String[] ss = source.split("-");
                // For example, a first dash-separated part made of eight characters followed by
                // com.example.app gives appPackageName com.example.app, while a source with no
                // dash is only reported.
                if (ss != null && ss.length >=2) {
                    // the package name follows an 8-character prefix in the first part
                    appPackageName = ss[0].substring(8);
                    String sign = null;
                    try {
                        PackageInfo pi = getPackageManager().getPackageInfo(
                                appPackageName, PackageManager.GET_SIGNATURES);
                        // The installed package's first signing certificate is hashed; if the
                        // package is missing or reading fails, the exception is swallowed and
                        // appSign becomes null.
                        sign = SignatureUtil.getSign(pi.signatures[0].toByteArray());
                    } catch (Exception e) {
                    }
                    appSign = sign;
                }
            }
        }
        
        rid = intent.getStringExtra("rid");

        LogUtil.log("PsUserSettingActivity", "mCallAppname = " + callAppName);
        LogUtil.log("PsUserSettingActivity", "mPackageName = " + appPackageName);
        LogUtil.log("PsUserSettingActivity", "mAppSign = " + appSign);
        LogUtil.log("PsUserSettingActivity", "source = " + source);
    }

    @Override
    protected void onResume() {
        super.onResume();

        // Both branches call finish, so this activity never stays on the back stack.
        // REORDER_TO_FRONT brings an existing instance of the target forward instead of stacking a
        // new one.
        if (null != accountName) {
        	//has signed in
            Intent intent = new Intent(PsUserSettingActivity.this,
                    AccountInfoActivity.class);
            intent.putExtra("rid", rid);
            intent.putExtra("current_account", accountName);
            intent.addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
            startActivity(intent);
            finish();
        } else {
        	//not signed in
            Intent intent = new Intent(PsUserSettingActivity.this,
                    PsLoginActivity.class);
            intent.putExtra("rid", rid);
            intent.putExtra("appPackageName", appPackageName);
            intent.putExtra("appSign", appSign);
            intent.addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
            intent.putExtra("CallPackageName", callAppName);
            startActivity(intent);
            finish();
        }
    }
}
