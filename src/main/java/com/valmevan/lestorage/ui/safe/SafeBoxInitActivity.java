/*
 * Shows the safe box intro screen; its start button opens SafeBoxSetSecretActivity and finishes
 * this screen.
 */
package com.valmevan.lestorage.ui.safe;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;

import com.valmevan.lestorage.R;
import com.valmevan.lestorage.ui.BaseActivity;

public class SafeBoxInitActivity extends BaseActivity  {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_safebox_init);

        mTitleLayout = $(R.id.layout_title);
        mTitleLayout.setTitle(R.string.tool_safebox);
        mTitleLayout.setOnClickBack(this); // 处理返回键点击事件

        $(R.id.btn_start_use, new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // 跳转到安全箱设置密码页面
                Intent intent = new Intent(SafeBoxInitActivity.this, SafeBoxSetSecretActivity.class);
                startActivity(intent);
                // Finishing here means back from the password setup screen does not return to this
                // intro.
                finish();
            }
        });
    }
}
