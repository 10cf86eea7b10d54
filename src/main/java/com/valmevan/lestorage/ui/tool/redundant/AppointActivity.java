/*
 * Gathers a list of folders (OneOSFile entries) and starts a redundant-file scan over them. The
 * add button opens SelectDirActivity with the current list; an OK result replaces the list with
 * the returned selection. Each row's end icon removes that folder. The scan button refuses an
 * empty list; otherwise it sends the folders' paths, built by FileUtils.genPathArray, and a title
 * to RedundantActivity.
 */
package com.valmevan.lestorage.ui.tool.redundant;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.chad.library.adapter4.BaseQuickAdapter;
import com.valmevan.lestorage.R;
import com.valmevan.lestorage.model.adapter.RedundantDirAdapter;
import com.valmevan.lestorage.model.device.bean.OneOSFile;
import com.valmevan.lestorage.ui.BaseActivity;
import com.valmevan.lestorage.utils.EmptyUtils;
import com.valmevan.lestorage.utils.FileUtils;
import com.valmevan.lestorage.utils.ScreenUtils;
import com.valmevan.lestorage.widget.SpaceItemDecoration;
import com.valmevan.lestorage.widget.TitleLayout;
import com.valmevan.lestorage.widget.toast.ToastHelper;

import java.util.ArrayList;

public class AppointActivity extends BaseActivity {
    private static final String TAG = "AppointActivity";
    /**
     * Matched in onActivityResult to recognise the SelectDirActivity result.
     */
    private static final int REQUEST_CODE_SELECT_DIR = 1001;

    private RedundantDirAdapter mAdapter;
    /**
     * The current selection. The same instance is given to the adapter and sent out under
     * "mSelectList", and it is only ever changed in place.
     */
    private ArrayList<OneOSFile> mFileList = new ArrayList<>();

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_redun_appoint);
        initViews();
        initAdapter();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Cancelled results, other request codes and missing data leave the list unchanged. A
        // returned list replaces the current one entirely rather than being merged with it.
        if (requestCode == REQUEST_CODE_SELECT_DIR && resultCode == Activity.RESULT_OK && data != null) {
            ArrayList<OneOSFile> selectList = (ArrayList<OneOSFile>) data.getSerializableExtra("mSelectList");
            if (selectList != null) {
                mFileList.clear();
                mFileList.addAll(selectList);
                mAdapter.notifyDataSetChanged();
            }
        }
    }

    private void initViews() {
        mTitleLayout = $(R.id.layout_title);
        mTitleLayout.setOnClickBack(this);
        mTitleLayout.setTitle(R.string.redundant_select_dir);
        mTitleLayout.setTvLineVisibility(View.VISIBLE);
        $(R.id.layout_add, new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(AppointActivity.this, SelectDirActivity.class);
                // Sent under "mSelectList", the same key that onActivityResult reads back.
                intent.putExtra("mSelectList", mFileList);
                startActivityForResult(intent, REQUEST_CODE_SELECT_DIR);
            }
        });
        $(R.id.btn_scan, new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // An empty selection only shows a hint toast and launches nothing.
                if (EmptyUtils.isEmpty(mFileList)) {
                    ToastHelper.showToast(R.string.redundant_add_dir_desc);
                    return;
                }
                Intent intent = new Intent(AppointActivity.this, RedundantActivity.class);
                intent.putExtra("paths", FileUtils.genPathArray(mFileList));
                intent.putExtra("title", getString(R.string.redundant_select_dir));
                startActivity(intent);
            }
        });
    }

    private void initAdapter() {
        mRecyclerView = $(R.id.recycler_view);
        mRecyclerView.setLayoutManager(new LinearLayoutManager(this));
        mAdapter = new RedundantDirAdapter(this, mFileList, null, false);
        mRecyclerView.setAdapter(mAdapter);
        mRecyclerView.addItemDecoration(new SpaceItemDecoration(ScreenUtils.dpToPx(3)));
        mAdapter.addOnItemChildClickListener(R.id.img_end, new BaseQuickAdapter.OnItemChildClickListener() {
            @Override
            public void onItemClick(BaseQuickAdapter adapter, View view, int position) {
                // Removes by adapter position, and notifyItemRemoved updates just that row instead
                // of redrawing the whole list.
                mFileList.remove(position);
                mAdapter.notifyItemRemoved(position);
            }
        });
    }
}
