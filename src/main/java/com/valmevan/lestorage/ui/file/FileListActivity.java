/*
 * Shows one folder or file category in a single FileListFragment. The launching intent sets the
 * start path, title and file type. "path" chooses the base title and marks "safebox/" as SAFEBOX.
 * An optional "mFileType" extra then replaces the type and, for the DOC, PICTURE, VIDEO and AUDIO
 * categories, the title. The final path and type set up the fragment, the search screen and the
 * transfer button.
 */
package com.valmevan.lestorage.ui.file;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.FrameLayout;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

import com.valmevan.lestorage.R;
import com.valmevan.lestorage.model.device.bean.OneOSFileType;
import com.valmevan.lestorage.ui.BaseActivity;
import com.valmevan.lestorage.widget.TitleLayout;

/**
 * 文件列表
 */
public class FileListActivity extends BaseActivity {
    public static final String TAG = "FileListActivity";

    // Fragment
    private Fragment fileListFragment;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_file_list);

        initView();
    }

    private void initView() {
        // These defaults (root path, empty title, PRIVATE) are used only when there is no intent.
        String defaultPath = "/";
        String title = "";
        OneOSFileType fileType = OneOSFileType.PRIVATE;
        Intent intent = getIntent();
        if (intent != null) {
            defaultPath = intent.getStringExtra("path");
            if (defaultPath.equalsIgnoreCase("public/")) {
                title = getString(R.string.file_area_public);
            } else if (defaultPath.equalsIgnoreCase("safebox/")) {
                title = getString(R.string.tool_safebox);
                fileType = OneOSFileType.SAFEBOX;
            } else if (defaultPath.equalsIgnoreCase("/")) {
                title = getString(R.string.file_area_private);
            } else {
                // Any path other than the three known areas takes its title from the "name" extra.
                title = intent.getStringExtra("name");
            }

            // An explicit type always replaces fileType, even for a known path. For example, path
            // "/" with PICTURE ends with the picture title and type PICTURE. Other types keep the
            // title that came from the path.
            OneOSFileType mFileType = (OneOSFileType) intent.getSerializableExtra("mFileType");
            if (mFileType != null) {
                if (mFileType == OneOSFileType.DOC) {
                    title = getString(R.string.file_type_doc);
                } else if (mFileType == OneOSFileType.PICTURE) {
                    title = getString(R.string.file_type_pic);
                } else if (mFileType == OneOSFileType.VIDEO) {
                    title = getString(R.string.file_type_video);
                } else if (mFileType == OneOSFileType.AUDIO) {
                    title = getString(R.string.file_type_music);
                }
                fileType = mFileType;
            }
        }
        mTitleLayout = $(R.id.layout_title);
        mTitleLayout.setTitle(title);
        mTitleLayout.setTransImgVisibility(View.VISIBLE);
        // Final copies are needed because the anonymous listeners below capture these values.
        final OneOSFileType finalFileType = fileType;
        mTitleLayout.setTransImgClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The transfer screen opens in safebox mode only when the type is SAFEBOX.
                gotoTransActivity((finalFileType == OneOSFileType.SAFEBOX));
            }
        });

        // Search is hidden for the EXFAT, EXTFS and SDCARD types and shown for every other type.
        if (fileType == OneOSFileType.EXFAT || fileType == OneOSFileType.EXTFS || fileType == OneOSFileType.SDCARD) {
            mTitleLayout.setSearchImgVisibility(View.GONE);
        } else {
            mTitleLayout.setSearchImgVisibility(View.VISIBLE);
        }

        final String finalDefaultPath = defaultPath;
        mTitleLayout.setSearchImgClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The search screen gets the same path and type that this screen lists.
                startActivity(new Intent(FileListActivity.this, SearchActivity.class)
                        .putExtra("filePath", finalDefaultPath).putExtra("mFileType", finalFileType));
            }
        });

        mTitleLayout.setOnClickBack(this);

        FrameLayout fragmentContainer = $(R.id.layout_fragment);
        FragmentManager fm = getSupportFragmentManager();
        // After the activity is recreated, the fragment manager has already restored the fragment.
        // It is reused so that a second copy is not added to the container.
        fileListFragment = fm.findFragmentById(fragmentContainer.getId());
        if (fileListFragment == null) {
            FragmentTransaction ft = fm.beginTransaction();
            fileListFragment = FileListFragment.newInstance(defaultPath, fileType, false);
            ft.add(fragmentContainer.getId(), fileListFragment);
            ft.commit();
        }
    }
}
