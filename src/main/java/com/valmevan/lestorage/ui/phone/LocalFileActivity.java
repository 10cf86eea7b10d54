/*
 * Browses one local directory per screen instance and lets the user select entries to delete them.
 * The directory comes from the intent's "path" extra, or from the user's download directory when
 * that extra is missing. getFileList rebuilds mFileList from disk on every resume, pull-to-refresh
 * and successful delete. Each rebuild clears the selection and flags the entry that matches the
 * download path. A long press, or a tap on the end icon, enters select mode: this shows the
 * FileManagePW panel and toggles that entry. Outside select mode, tapping a directory opens it in
 * a new instance. The panel's delete action asks for confirmation and deletes mSelectedList
 * through DeleteFileAPI. Any dismissal of that dialog leaves select mode.
 */
package com.valmevan.lestorage.ui.phone;

import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.Gravity;
import android.view.View;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.chad.library.adapter4.BaseQuickAdapter;
import com.alvoza.midialog.LenovoDialog;
import com.valmevan.lestorage.R;
import com.valmevan.lestorage.model.LoginManage;
import com.valmevan.lestorage.model.adapter.LocalFileAdapter;
import com.valmevan.lestorage.model.device.bean.FileManageAction;
import com.valmevan.lestorage.model.device.fileManager.OnFileManageListener;
import com.valmevan.lestorage.model.phone.api.DeleteFileAPI;
import com.valmevan.lestorage.model.phone.bean.LocalFile;
import com.valmevan.lestorage.model.phone.bean.LocalFileType;
import com.valmevan.lestorage.ui.BaseActivity;
import com.valmevan.lestorage.utils.EmptyUtils;
import com.valmevan.lestorage.widget.FileManagePW;
import com.valmevan.lestorage.widget.TitleLayout;
import com.valmevan.lestorage.widget.toast.ToastHelper;
import com.scwang.smart.refresh.layout.api.RefreshLayout;

import java.io.File;
import java.io.FileFilter;
import java.util.ArrayList;

public class LocalFileActivity extends BaseActivity {

    private static final String TAG = "LocalFileActivity";
    private LocalFileAdapter mAdapter;
    private FileManagePW fileManageDialog;
    private RefreshLayout refreshLayout;

    /**
     * Set in initView before the first onResume, which lists it straight away.
     */
    private File curDir = null;
    /**
     * Never changed in this class; it is passed to the panel with each update so the panel can
     * pick its items.
     */
    private LocalFileType mFileType = LocalFileType.PRIVATE;
    private ArrayList<LocalFile> mFileList = new ArrayList<>();
    /**
     * Holds the same LocalFile objects as mFileList. contains and remove therefore depend on
     * LocalFile equality.
     */
    private ArrayList<LocalFile> mSelectedList = new ArrayList<>();

    private BaseQuickAdapter.OnItemLongClickListener<LocalFile> itemLongClickListener = new BaseQuickAdapter.OnItemLongClickListener<LocalFile>() {
        @Override
        public boolean onLongClick(BaseQuickAdapter<LocalFile, ?> adapter, View view, int position) {
            // Enters select mode and then toggles the pressed row. The pressed item ends up
            // selected, unless it was already selected, in which case it is deselected.
            intoSelectMode();
            doSelect(position);
            return true;
        }
    };

    private BaseQuickAdapter.OnItemClickListener<LocalFile> itemClickListener = new BaseQuickAdapter.OnItemClickListener<LocalFile>() {
        @Override
        public void onClick(BaseQuickAdapter<LocalFile, ?> adapter, View view, int position) {
            // In select mode a tap only toggles selection, even on a directory.
            if(mAdapter.isSelectMode){
                doSelect(position);
            }
            else {
                // Open the directory in a new instance of this screen
                if(mFileList.get(position).isDirectory()){
                    Intent intent = new Intent();
                    intent.setClass(LocalFileActivity.this, LocalFileActivity.class);
                    intent.putExtra("path", mFileList.get(position).getPath());
                    startActivity(intent);
                }
            }
        }
    };

    private BaseQuickAdapter.OnItemChildClickListener itemChildClickListener = new BaseQuickAdapter.OnItemChildClickListener<LocalFile>() {
        @Override
        public void onItemClick(BaseQuickAdapter<LocalFile, ?> adapter, View view, int position) {
            // Tapping the row's end icon behaves exactly like a long press.
            intoSelectMode();
            doSelect(position);
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_common_title_list);
        if(!LoginManage.getInstance().isLogin()) {
            // An activity finished in onCreate is not resumed, so skipping initView never leaves
            // getFileList running with a null curDir.
            finish();
            return;
        }
        initView();
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Rescans on each resume. Because getFileList clears the selection, returning to this
        // screen drops any selection, while the adapter's select-mode flag stays as it was.
        getFileList(curDir);
    }

    private void initView() {
        Intent intent = getIntent();
        String pathParams = intent.getStringExtra("path");
        // A missing or empty "path" extra falls back to the download directory, so the top-level
        // screen needs no path.
        String cachePath = EmptyUtils.isEmpty(pathParams) ? LoginManage.getInstance().getUserSettings().getDownloadPath() : pathParams;
        curDir = new File(cachePath);
        String titleParams = intent.getStringExtra("title");

        mTitleLayout = $(R.id.layout_title);
        mTitleLayout.setTitle(EmptyUtils.isEmpty(titleParams) ? "" : titleParams);
        mTitleLayout.setOnClickBack(this);
        mTitleLayout.setOnSelectListener(new TitleLayout.OnSelectListener() {
            @Override
            public void onCancel() {
                exitSelectMode();
            }

            @Override
            public void onSelect(boolean isSelect) {
                doSelectAll(isSelect);
            }
        });

        fileManageDialog = new FileManagePW(this);
        fileManageDialog.setOnOperateListener(mFileManageListener);

        refreshLayout = $(R.id.refresh_layout);
        refreshLayout.setOnRefreshListener(refreshLayout -> getFileList(curDir));
        // The whole directory is listed in one pass, so there is nothing to page in.
        refreshLayout.setEnableLoadMore(false);

        mRecyclerView = $(R.id.recycler_view);
        mRecyclerView.setLayoutManager(new LinearLayoutManager(this));
        // The adapter gets both lists. This class only clears and refills them, never reassigns
        // them.
        mAdapter = new LocalFileAdapter(this, mFileList, mSelectedList, true);
        mAdapter.setSelectMode(false);
        mAdapter.setOnItemLongClickListener(itemLongClickListener);
        mAdapter.setOnItemClickListener(itemClickListener);
        mAdapter.addOnItemChildClickListener(R.id.img_end, itemChildClickListener);
        mAdapter.setStateViewEnable(true);
        // This layout appears when mFileList is empty, for example when listFiles returns null.
        mAdapter.setStateViewLayout(this, R.layout.layout_filelist_empty);
        mRecyclerView.setAdapter(mAdapter);
    }

    private void getFileList(File parentFile) {
        mFileList.clear();
        mSelectedList.clear();
        Log.d(TAG, "getFileList: " + parentFile.getAbsolutePath());
        // The exists filter drops entries that vanish between the directory read and the check.
        File[] fileList = parentFile.listFiles(new FileFilter() {
            @Override
            public boolean accept(File pathname) {
                return pathname.exists();
            }
        });
        // listFiles returns null when the path is not a directory or cannot be read. The list then
        // stays empty and the empty-state layout shows.
        if(fileList != null){
            String downloadPath = null;
            if(LoginManage.getInstance().isLogin()){
                downloadPath = LoginManage.getInstance().getUserSettings().getDownloadPath();
            }
            // Mark the entry that is the user's download directory
            for(File file : fileList){
                LocalFile localFile = new LocalFile(file);
                // Compares exact absolute-path strings. With download path "/sdcard/Download",
                // only an entry with that exact absolute path is flagged; a trailing slash in the
                // setting would match nothing.
                localFile.setIsDownloadDir(downloadPath == null ? false : file.getAbsolutePath().equals(downloadPath));
                mFileList.add(localFile);
            }
        }
        // Called on every path, including resume and delete, where no refresh was started.
        refreshLayout.finishRefresh();
        mAdapter.notifyDataSetChanged();
        updateTitle(mAdapter.isSelectMode);
    }

    private void intoSelectMode() {
        fileManageDialog.showAtLocation(mTitleLayout, Gravity.BOTTOM, 0, 0);
        // Runs before doSelect adds the pressed item, so the panel first sees the older selection;
        // doSelect then refreshes it through updateManagePanel.
        fileManageDialog.updatePanelItems(mFileType, mSelectedList);
        mAdapter.setSelectMode(true);
        updateTitle(true);
    }

    private void exitSelectMode() {
        fileManageDialog.dismiss();
        mSelectedList.clear();
        mAdapter.setSelectMode(false);
        mAdapter.notifyDataSetChanged();
        updateTitle(false);
    }

    private void doSelect(int position) {
        // Toggles membership. For example, selecting rows 0 and 2 and then tapping row 0 again
        // leaves only row 2 selected.
        if (mSelectedList.contains(mFileList.get(position))) {
            mSelectedList.remove(mFileList.get(position));
        } else {
            mSelectedList.add(mFileList.get(position));
        }
        mAdapter.notifyDataSetChanged();
        updateTitle(true);
        updateManagePanel();
    }

    private void doSelectAll(boolean isSelect) {
        if (isSelect) {
            mSelectedList.clear();
            // Copies every current entry, so the count becomes all of all.
            for (LocalFile item : mFileList) {
                mSelectedList.add(item);
            }
        } else {
            mSelectedList.clear();
        }
        mAdapter.notifyDataSetChanged();
        updateTitle(true);
    }

    private void updateTitle(boolean isSelectMode){
        // mTitleLayout is only assigned in initView, so this guard skips the update if it has not
        // been set yet.
        if(mTitleLayout != null){
            mTitleLayout.showSelectLayout(isSelectMode);
            // For example, with 5 entries and 2 selected, the title receives 5 and 2.
            mTitleLayout.updateSelectCount(mFileList.size(), mSelectedList.size());
        }
    }

    private void updateManagePanel() {
        fileManageDialog.updatePanelItems(mFileType, mSelectedList);
    }

    private final OnFileManageListener mFileManageListener = new OnFileManageListener() {

        @Override
        public void onDismiss() {

        }

        @Override
        public void onClick(View w, ArrayList<?> list, FileManageAction action) {
            // An empty selection gets a hint toast, and no dialog opens.
            if(EmptyUtils.isEmpty(list)){
                ToastHelper.showToast(R.string.tip_select_file);
                return;
            }
            // Only DELETE is handled; other panel actions do nothing here.
            if(action == FileManageAction.DELETE){
                showDeleteDialog();
            }
        }
    };

    private void showDeleteDialog() {
        new LenovoDialog.Builder(this)
                .title(R.string.title_shift_delete)
                .content(R.string.tip_shift_delete_local)
                .positive(R.string.tip_sure_delete)
                .onPositive((dialog, which) -> {
                    dialog.dismiss();
                    // A successful delete rescans the directory, which also empties mSelectedList;
                    // on failure the list on screen is left as it was.
                    if (new DeleteFileAPI().delete(mSelectedList)) {
                        ToastHelper.showToast(R.string.tip_delete_success);
                        getFileList(curDir);
                    } else {
                        ToastHelper.showToast(R.string.tip_delete_failed);
                    }
                })
                .negative(R.string.cancel)
                .onNegative((dialog, which) -> {
                    dialog.dismiss();
                })
                .dismissListener(dialog -> {
                    exitSelectMode();
                })
                .show();
    }

}
