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
        show(this, LocalUserAuth.LOCAL_ACCOUNT, "Sign in", new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                LocalUserAuth.setUserName(PsLoginActivity.this, LocalUserAuth.LOCAL_ACCOUNT);
                setResult(RESULT_OK);
                finish();
            }
        });
    }

    /** The SDK pages' plain layout: the account, and one button that acts on it. */
    static void show(Activity page, String account, String action, View.OnClickListener onAction) {
        LinearLayout root = new LinearLayout(page);
        root.setOrientation(LinearLayout.VERTICAL);
        root.setPadding(48, 96, 48, 48);
        TextView shown = new TextView(page);
        shown.setText("Account: " + account);
        shown.setTextSize(18);
        root.addView(shown);
        Button button = new Button(page);
        button.setText(action);
        button.setOnClickListener(onAction);
        root.addView(button);
        page.setContentView(root);
    }
}
