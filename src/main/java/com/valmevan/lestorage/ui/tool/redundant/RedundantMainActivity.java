/*
 * Entry screen of the redundant-file tool, with three choices. The private choice opens
 * RedundantActivity with the path array {"/"}, and the public choice opens it with {"public/"},
 * but only for logged-in admins. Each of these passes a title extra that the list screen shows.
 * The third choice opens AppointActivity with no extras.
 */
package com.valmevan.lestorage.ui.tool.redundant;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;

import androidx.annotation.Nullable;

import com.valmevan.lestorage.R;
import com.valmevan.lestorage.model.LoginManage;
import com.valmevan.lestorage.ui.BaseActivity;
import com.valmevan.lestorage.widget.TitleLayout;
import com.valmevan.lestorage.widget.toast.ToastHelper;

public class RedundantMainActivity extends BaseActivity {
    private final static String TAG = "RedundantMainActivity";

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_redunt_main);
        initViews();
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    private void initViews() {
        mTitleLayout = $(R.id.layout_title);
        mTitleLayout.setOnClickBack(this);
        mTitleLayout.setTitle(R.string.tool_duplicate);
        mTitleLayout.setTvLineVisibility(View.VISIBLE);

        $(R.id.layout_private, new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(RedundantMainActivity.this, RedundantActivity.class);
                // Sent as a string array because RedundantActivity reads it with
                // getStringArrayExtra and forwards it as "path".
                intent.putExtra("paths", new String[]{"/"});
                intent.putExtra("title", getString(R.string.redundant_private));
                startActivity(intent);
            }
        });
        $(R.id.layout_public, new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                boolean isLogin = LoginManage.getInstance().isLogin();
                // When the user is not logged in, the tap does nothing; a logged-in user who is
                // not an admin gets a permission toast.
                if (isLogin) {
                    boolean isAdmin = LoginManage.getInstance().getUserInfo().isAdmin();
                    if (!isAdmin) {
                        ToastHelper.showToast(R.string.error_user_no_perm);
                    } else {
                        Intent intent = new Intent(RedundantMainActivity.this, RedundantActivity.class);
                        intent.putExtra("paths", new String[]{"public/"});
                        intent.putExtra("title", getString(R.string.redundant_public));
                        startActivity(intent);
                    }
                }
            }
        });
        $(R.id.layout_appoint, new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(RedundantMainActivity.this, AppointActivity.class);
                startActivity(intent);
            }
        });
    }
}
