/*
 * Disk management menu whose only entry, the format row, opens DiskFormatActivity; the title bar
 * back closes it.
 */
package com.valmevan.lestorage.ui.mine.disk;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;

import com.gyf.immersionbar.ImmersionBar;
import com.valmevan.lestorage.R;
import com.valmevan.lestorage.ui.BaseActivity;

public class DiskManageActivity extends BaseActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_disk_manage);
        ImmersionBar.with(this).statusBarColor(R.color.bg_f9f9f9).init();

        initView();
    }

    private void initView() {
        mTitleLayout = $(R.id.layout_title);
        mTitleLayout.setTitle(R.string.mine_disk_manage);
        mTitleLayout.setTvLineVisibility(View.VISIBLE);
        mTitleLayout.setOnClickBack(this);

        $(R.id.layout_disk_format, new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Launched without the isFromMainViews extra, so back from the format screen
                // returns here instead of going to the device screen.
                startActivity(new Intent(DiskManageActivity.this, DiskFormatActivity.class));
            }
        });
    }
}
