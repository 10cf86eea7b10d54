// Part of the stand-in for the sign-in SDK (com.lenovo.lsf.lenovoid.ui): the signed-in account's page. It shows
// the account and signs it out when its button is tapped.
package com.lenovo.lsf.lenovoid.ui;

import android.app.Activity;
import android.os.Bundle;
import android.view.View;

import com.lenovo.lsf.lenovoid.LenovoIDApi;

public class AccountInfoActivity extends Activity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        PsLoginActivity.show(this, getIntent().getStringExtra("current_account"), "Sign out", new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                LenovoIDApi.setLogout(AccountInfoActivity.this);
                finish();
            }
        });
    }
}
