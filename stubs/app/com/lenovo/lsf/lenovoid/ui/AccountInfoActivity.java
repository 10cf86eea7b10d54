// Part of the stand-in for the sign-in SDK (com.lenovo.lsf.lenovoid.ui): the signed-in account's page. It shows
// the account and signs it out when its button is tapped.
package com.lenovo.lsf.lenovoid.ui;

import android.app.Activity;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.lenovo.lsf.lenovoid.LenovoIDApi;

public class AccountInfoActivity extends Activity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        LinearLayout root = new LinearLayout(this);
        root.setOrientation(LinearLayout.VERTICAL);
        root.setPadding(48, 96, 48, 48);
        TextView account = new TextView(this);
        account.setText("Account: " + getIntent().getStringExtra("current_account"));
        account.setTextSize(18);
        root.addView(account);
        Button signOut = new Button(this);
        signOut.setText("Sign out");
        signOut.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                LenovoIDApi.setLogout(AccountInfoActivity.this);
                finish();
            }
        });
        root.addView(signOut);
        setContentView(root);
    }
}
