package com.valmevan.lestorage.ui.tool;

import android.os.Bundle;

import com.valmevan.lestorage.ui.BaseActivity;

/**
 * The tools page opened from the home tool card's all-tools entry: ToolFragment shown standalone,
 * so its back finishes this screen.
 */
public class ToolActivity extends BaseActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (savedInstanceState == null) {
            getSupportFragmentManager().beginTransaction()
                    .add(android.R.id.content, ToolFragment.newInstance(true)).commit();
        }
    }
}
