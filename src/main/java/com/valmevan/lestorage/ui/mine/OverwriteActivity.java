/*
 * Lets the user pick how same-name files are handled, stored as an int from 0 to 3 in
 * UserSettings. Each row click calls setOverwrite, which shows only the matching check mark, sets
 * the type on the shared settings object and saves it; onClick then saves once more. Without a
 * login the screen finishes before initViews runs, so no listener is attached and mUserSettings is
 * never read.
 */
package com.valmevan.lestorage.ui.mine;

import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;

import com.valmevan.lestorage.R;
import com.valmevan.lestorage.model.LoginManage;
import com.valmevan.lestorage.repository.database.bean.UserSettings;
import com.valmevan.lestorage.repository.database.dao.UserSettingDao;
import com.valmevan.lestorage.ui.BaseActivity;
import com.valmevan.lestorage.widget.TitleLayout;

public class OverwriteActivity extends BaseActivity implements View.OnClickListener {
    private static final String TAG = "OverwriteActivity";
    /**
     * The same object LoginManage hands out, so AppSettingActivity sees the new type on resume.
     */
    private UserSettings mUserSettings;
    private ImageView imgCover, imgSkip, imgRename, imgTip;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_overwrite_setting);
        // Finishing here skips initViews, so no row listener or settings object is set up.
        if (!LoginManage.getInstance().isLogin()) {
            finish();
            return;
        }
        initViews();
    }

    private void initViews() {
        initTitleLayout();

        $(R.id.layout_cover, this);
        $(R.id.layout_skip, this);
        $(R.id.layout_rename, this);
        $(R.id.layout_tip, this);

        imgCover = $(R.id.img_cover_select);
        imgSkip = $(R.id.img_skip_select);
        imgRename = $(R.id.img_rename_select);
        imgTip = $(R.id.img_tip_select);

        mUserSettings = LoginManage.getInstance().getUserSettings();
        int type =  mUserSettings.getOverwriteType();
        // Marks the stored choice on opening; this also saves the unchanged value through
        // UserSettingDao.
        setOverwrite(type);
    }

    private void initTitleLayout() {
        mTitleLayout = $(R.id.layout_title);
        mTitleLayout.setTitle(R.string.setting_overwrite);
        mTitleLayout.setOnClickBack(this);
        mTitleLayout.setTvLineVisibility(View.VISIBLE);
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()){
            case R.id.layout_cover:
                setOverwrite(1);
                mUserSettings.setOverwriteType(1);
                break;
            case R.id.layout_rename:
                setOverwrite(2);
                break;
            case R.id.layout_skip:
                setOverwrite(0);
                break;
            case R.id.layout_tip:
                setOverwrite(3);
                break;
            default:
                break;
        }
        UserSettingDao.update(mUserSettings);
    }

    /**
     * Trace: type 3 hides the skip, cover and rename marks and shows imgTip. A value outside 0 to
     * 3 hides all four marks but is still stored and saved.
     */
    private void setOverwrite(int type){
        imgSkip.setVisibility(type==0? View.VISIBLE : View.GONE);
        imgCover.setVisibility(type==1? View.VISIBLE : View.GONE);
        imgRename.setVisibility(type==2? View.VISIBLE : View.GONE);
        imgTip.setVisibility(type==3? View.VISIBLE : View.GONE);
        mUserSettings.setOverwriteType(type);
        UserSettingDao.update(mUserSettings);
    }
}
