/*
 * Settings screen for the signed-in user: show hidden files, image cache cleaning and the
 * same-name file policy. Each choice is written into the shared UserSettings object from
 * LoginManage and then saved with UserSettingDao.update. onResume re-reads that object in
 * initData, so a policy picked in OverwriteActivity shows here on return. Cleaning clears the disk
 * and memory caches through GlideCatchUtil and deletes dot-prefixed files from the download
 * folder.
 */
package com.valmevan.lestorage.ui.mine;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.CompoundButton;

import com.alvoza.midialog.DialogAction;
import com.alvoza.midialog.LenovoDialog;
import com.valmevan.lestorage.R;
import com.valmevan.lestorage.model.LoginManage;
import com.valmevan.lestorage.repository.database.dao.UserSettingDao;
import com.valmevan.lestorage.repository.glide.GlideCatchUtil;
import com.valmevan.lestorage.ui.BaseActivity;
import com.valmevan.lestorage.widget.CustomItemView;
import com.valmevan.lestorage.widget.SwitchButton;
import com.valmevan.lestorage.widget.TitleLayout;

import java.io.File;

public class AppSettingActivity extends BaseActivity {
    private SwitchButton mSwitchButton;
    /**
     * Item rows whose info text shows the cache size and the current same-name policy.
     */
    private CustomItemView mCacheSizeTv, mOverwriteTv;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_app_setting);
        initView();
    }

    @Override
    protected void onResume() {
        super.onResume();
        initData();
    }

    private void initView() {
        mTitleLayout = $(R.id.layout_title);
        mTitleLayout.setTitle(R.string.mine_app_setting);
        mTitleLayout.setTvLineVisibility(View.VISIBLE);
        mTitleLayout.setOnClickBack(this);

        mCacheSizeTv = $(R.id.layout_clean);
        mSwitchButton = $(R.id.switch_hidden);
        mSwitchButton.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                //只处理用户点击，忽略代码设置的状态变化
                if ( !buttonView.isPressed() )return;
                // The in-memory settings change first and the same object is then saved, so other
                // screens reading LoginManage see it at once.
                LoginManage.getInstance().getUserSettings().setShowHiddenFile(isChecked);
                UserSettingDao.update( LoginManage.getInstance().getUserSettings());
            }
        });

        $(R.id.layout_clean, new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showCleanCacheDialog();
            }
        });

        // Kept so initData can show the chosen policy; the policy itself is changed in
        // OverwriteActivity.
        mOverwriteTv = $(R.id.layout_same_name, new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                startActivity(new Intent(AppSettingActivity.this, OverwriteActivity.class));
            }
        });
    }

    private void initData() {
        String cacheSizeClean = GlideCatchUtil.getInstance().getCacheSize();
        // An empty cache is reported as "0.0 Byte"; it is shown as "0 MB" to match the text set
        // after cleaning.
        if ("0.0 Byte".equals(cacheSizeClean)) {
            cacheSizeClean = "0 MB";
        }
        mCacheSizeTv.setInfo(cacheSizeClean);

        // setChecked here fires the listener, but its isPressed check stops it from writing the
        // setting back.
        if (LoginManage.getInstance().getUserSettings().isShowHiddenFile()) {
            mSwitchButton.setChecked(true);
        } else {
            mSwitchButton.setChecked(false);
        }

        //同名文件处理方式
        int type =  LoginManage.getInstance().getUserSettings().getOverwriteType();
        // Trace: type 2 shows setting_overwrite_rename, 1 setting_overwrite_cover, 0
        // setting_overwrite_skip; any other value, including 3 from OverwriteActivity, shows
        // setting_overwrite_tip.
        if (type == 2) {
            mOverwriteTv.setInfo(getString(R.string.setting_overwrite_rename));
        } else if (type == 1) {
            mOverwriteTv.setInfo(getString(R.string.setting_overwrite_cover));
        } else if (type == 0) {
            mOverwriteTv.setInfo(getString(R.string.setting_overwrite_skip));
        } else {
            mOverwriteTv.setInfo(getString(R.string.setting_overwrite_tip));
        }
    }

    private void showCleanCacheDialog() {
        new LenovoDialog.Builder(this)
                .title(R.string.tips).content(R.string.app_setting_clean_sure)
                .positive(R.string.confirm).negative(R.string.cancel)
                .onNegative(new LenovoDialog.SingleButtonCallback() {
                    @Override
                    public void onClick(LenovoDialog dialog, DialogAction which) {
                        dialog.dismiss();
                    }
                }).onPositive(new LenovoDialog.SingleButtonCallback() {
            @Override
            public void onClick(LenovoDialog dialog, DialogAction which) {
                // Disk cache is cleared before memory, and the row is set to "0 MB" directly
                // rather than measured again.
                GlideCatchUtil.getInstance().clearCacheDiskSelf();
                GlideCatchUtil.getInstance().clearCacheMemory();
                mCacheSizeTv.setInfo("0 MB");

                //删除下载目录中以"."开头的隐藏文件
                String cachePath = LoginManage.getInstance().getUserSettings().getDownloadPath();
                // Only files directly inside the download path are checked; subfolders are not
                // walked, and a missing folder skips deletion.
                File cacheFile = new File(cachePath);
                if (cacheFile.exists()) {
                    File[] files = cacheFile.listFiles();
                    // listFiles returns null when the path is not a readable directory, for
                    // example when it names a plain file.
                    if (files != null) {
                        for (File f : files) {
                            String fileName = f.getName();
                            boolean isFile = f.isFile();
                            // Both tests are always evaluated, since & does not short-circuit; a
                            // file named ".tmp" is deleted, while a folder named ".thumbs" is
                            // kept.
                            if (fileName.startsWith(".") & isFile) {
                                new File(f.getAbsolutePath()).delete();
                            }
                        }
                    }
                }
                // The dialog closes only after the whole file loop has run on the UI thread.
                dialog.dismiss();
            }
        }).show();
    }
}
