// Part of the stand-in for the sign-in SDK (com.lenovo.lsf.lenovoid.ui): the sign-in page. It shows the one
// local account and signs it in when its button is tapped.
package com.lenovo.lsf.lenovoid.ui;

import android.app.Activity;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.lenovo.lsf.lenovoid.userauth.LocalUserAuth;

public class PsLoginActivity extends Activity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        LinearLayout root = new LinearLayout(this);
        root.setOrientation(LinearLayout.VERTICAL);
        root.setPadding(48, 96, 48, 48);
        TextView account = new TextView(this);
        account.setText("Account: " + LocalUserAuth.LOCAL_ACCOUNT);
        account.setTextSize(18);
        root.addView(account);
        Button signIn = new Button(this);
        signIn.setText("Sign in");
        signIn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                LocalUserAuth.setUserName(PsLoginActivity.this, LocalUserAuth.LOCAL_ACCOUNT);
                setResult(RESULT_OK);
                finish();
            }
        });
        root.addView(signIn);
        setContentView(root);
    }
}
