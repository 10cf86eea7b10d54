package com.valmevan.lestorage.ui.mine;

import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.TextView;

import com.valmevan.lestorage.R;
import com.valmevan.lestorage.model.server.bean.WebUrlType;
import com.valmevan.lestorage.ui.BaseActivity;
import com.valmevan.lestorage.utils.AppVersionUtils;
import com.valmevan.lestorage.widget.TitleLayout;

public class AppAboutActivity extends BaseActivity {
    private static final String TAG = "AppAboutActivity";
    /**
     * Found in initView and filled in initData on each resume; it is null until onCreate has run.
     */
    private TextView mTvVersion;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_app_about);
        initView();
    }

    @Override
    protected void onResume() {
        super.onResume();

        // Runs on every return to this screen, not only the first, so the version text is rebuilt
        // after each resume.
        initData();
    }

    private void initView() {
        mTitleLayout = $(R.id.layout_title);
        mTitleLayout.setTitle(R.string.mine_about);
        mTitleLayout.setTvLineVisibility(View.VISIBLE);
        mTitleLayout.setOnClickBack(this);

        mTvVersion = $(R.id.tv_cur_version);
        $(R.id.layout_licence, new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                //开源许可证
                Intent intent = new Intent(AppAboutActivity.this, WebViewActivity.class);
                // The key must match what WebViewActivity reads; with no matching type there, no
                // URL is chosen and that screen closes.
                intent.putExtra("mLoadId", WebUrlType.APP_ALLOWANCE);
                intent.putExtra("mTitle", getString(R.string.app_about_license));
                startActivity(intent);
            }
        });

        $(R.id.layout_private, new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                //隐私权协议
                Intent intent = new Intent(AppAboutActivity.this, WebViewActivity.class);
                intent.putExtra("mLoadId", WebUrlType.APP_PRIVACY);
                intent.putExtra("mTitle", getString(R.string.app_about_privacy));
                startActivity(intent);
            }
        });

        $(R.id.tv_copyright, new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                //版权声明
                Intent intent = new Intent(AppAboutActivity.this, WebViewActivity.class);
                intent.putExtra("mLoadId", WebUrlType.APP_COPYRIGHT);
                // No "mTitle" extra is sent here, so WebViewActivity hands a null title to its
                // title bar.
                startActivity(intent);
            }
        });

        $(R.id.layout_collect, new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                //信息收集
                Intent intent = new Intent(AppAboutActivity.this, WebViewActivity.class);
                intent.putExtra("mLoadId", WebUrlType.APP_COLLECTION);
                intent.putExtra("mTitle", getString(R.string.app_info_collect));
                startActivity(intent);
            }
        });
    }

    private void initData() {
        Log.d(TAG, "initData: "+AppVersionUtils.formatAppVersion(AppVersionUtils.getAppVersion()));
        // The formatted version fills the app_about_version_fmt resource, which must hold exactly
        // one string placeholder for it.
        mTvVersion.setText(String.format(getString(R.string.app_about_version_fmt),
                AppVersionUtils.formatAppVersion(AppVersionUtils.getAppVersion())));
    }
}
