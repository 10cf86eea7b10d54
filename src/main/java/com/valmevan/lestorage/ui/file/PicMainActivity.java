/*
 * Shows a PicMainContentFragment in the activity's fragment container.
 */
package com.valmevan.lestorage.ui.file;

import android.os.Bundle;

import com.valmevan.lestorage.R;
import com.valmevan.lestorage.ui.BaseActivity;
import com.valmevan.lestorage.ui.file.pic.PicMainContentFragment;

public class PicMainActivity extends BaseActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_pic_main);

        // The fragment is added only on first creation. After recreation, the restored fragment is
        // kept instead of being replaced.
        if (savedInstanceState == null) {
            getSupportFragmentManager().beginTransaction()
                    .replace(R.id.fragment_container, new PicMainContentFragment()).commit();
        }
    }

}
