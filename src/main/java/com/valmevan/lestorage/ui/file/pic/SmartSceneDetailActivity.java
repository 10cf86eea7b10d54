/*
 * Shows the photos of one scene group in a four-column grid, paging them from the device with
 * listSceneImages by the cid passed in the launching intent. onCreate reads cid and the title from
 * the intent. initView then wires the title bar, the refresh layout, the bottom management popup
 * and the adapter. onResume loads the first page while nothing is shown yet. mFileList and
 * mSelectedList are shared with the adapter, so each change to them is followed by a notify call.
 * A long press enters select mode, popup actions go to the file managers, and their callback
 * reloads the list from offset 0.
 */
package com.valmevan.lestorage.ui.file.pic;

import android.content.Intent;
import android.os.Bundle;
import android.view.Gravity;
import android.view.View;

import androidx.recyclerview.widget.RecyclerView;

import com.chad.library.adapter4.BaseQuickAdapter;
import com.chad.library.adapter4.layoutmanager.QuickGridLayoutManager;
import com.valmevan.lestorage.R;
import com.valmevan.lestorage.constant.HttpErrorNo;
import com.valmevan.lestorage.model.adapter.SmartDetailGridAdapter;
import com.valmevan.lestorage.model.device.api.DeviceAPI;
import com.valmevan.lestorage.model.device.bean.FileManageAction;
import com.valmevan.lestorage.model.device.bean.OneOSFile;
import com.valmevan.lestorage.model.device.bean.OneOSFileType;
import com.valmevan.lestorage.model.device.fileManager.FileAttrManager;
import com.valmevan.lestorage.model.device.fileManager.FileDeleteManager;
import com.valmevan.lestorage.model.device.fileManager.FileDownloadManager;
import com.valmevan.lestorage.model.device.fileManager.FileRemoveManager;
import com.valmevan.lestorage.model.device.fileManager.OnFileManageListener;
import com.valmevan.lestorage.model.device.fileManager.OnManageCallback;
import com.valmevan.lestorage.repository.Retrofit.RetrofitManager;
import com.valmevan.lestorage.ui.BaseActivity;
import com.valmevan.lestorage.utils.EmptyUtils;
import com.valmevan.lestorage.utils.FileUtils;
import com.valmevan.lestorage.utils.PermissionUtils;
import com.valmevan.lestorage.utils.ScreenUtils;
import com.valmevan.lestorage.widget.FileManagePW;
import com.valmevan.lestorage.widget.SpacesItemDecoration;
import com.valmevan.lestorage.widget.TitleLayout;
import com.valmevan.lestorage.widget.toast.ToastHelper;
import com.hjq.permissions.XXPermissions;
import com.scwang.smart.refresh.layout.api.RefreshLayout;

import io.reactivex.rxjava3.android.schedulers.AndroidSchedulers;
import io.reactivex.rxjava3.schedulers.Schedulers;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

/**
 * 聚类-场景下面的照片列表
 */

public class SmartSceneDetailActivity extends BaseActivity {
    private final static String TAG = "SmartSceneDetailActivity";

    private SmartDetailGridAdapter mAdapter;

    private RefreshLayout refreshLayout;
    private FileManagePW fileManageDialog;

    /**
     * Scene id from the intent extra "cid"; sent with every page request and to the remove
     * manager.
     */
    private String cid;


    /**
     * Passed to FileUtils.openOneFile when a photo is opened and to the popup's updatePanelItems
     * along with the selection.
     */
    private OneOSFileType mFileType = OneOSFileType.SMARTSCENE;
    /**
     * Set from the last successful response; load-more only sends a request while this is true.
     */
    private boolean hasMore = false;
    /**
     * Holds the offset the server reported for the page it returned, not the offset of the next
     * page.
     */
    private int mOffset = 0;
    /**
     * Page size, and also the step added to mOffset for the next page: if the first reply reports
     * offset 0, load-more asks for offset 50.
     */
    private int count = 50;
    private String title;

    /**
     * Handed to the adapter by reference in initView, so it is changed in place and never
     * replaced.
     */
    private ArrayList<OneOSFile> mFileList = new ArrayList<>();
    /**
     * Also given to the adapter and to the popup, which both read the current selection from it.
     */
    private ArrayList<OneOSFile> mSelectedList = new ArrayList<>();

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        Intent intent = getIntent();

        if (intent != null) {
            cid = intent.getStringExtra("cid");
            title = intent.getStringExtra("name");
        }


        setContentView(R.layout.activity_common_title_list);

        // initView must follow setContentView because its $ lookups search this layout, and title
        // must already be read so the title bar can show it.
        initView();
    }


    @Override
    public void onResume() {
        super.onResume();

        // Loads only when nothing is shown, so returning from a viewer keeps the list and paging
        // state; a scene with no photos is requested again on each resume.
        if (mFileList.isEmpty())
            getFileList(0);
    }


    @Override
    public void onBackPressed() {
        // Back first leaves select mode and clears the selection; the activity closes only when
        // select mode is off.
        if (mAdapter.isSelectMode()) {
            exitSelectMode();
        } else {
            super.onBackPressed();
        }
    }

    /**
     * Requests one page at the given offset on the io scheduler and applies the reply on the main
     * thread. Offset 0 replaces the list and any other offset appends to it. The subscription is
     * added to compositeDisposable.
     */
    private void getFileList(int offset) {
        Map<String, Object> options = new HashMap<>();
        options.put("cid", cid);
        options.put("offset", offset);
        options.put("count", count);

        DeviceAPI mAPI = RetrofitManager.getDeviceRetrofit(DeviceAPI.class);
        compositeDisposable.add(mAPI.listSceneImages(options)
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .doFinally(() -> {
                    // Stops both the refresh and the load-more spinner, whichever started the
                    // call, after success or error; skipped once the activity is finishing.
                    if (!isFinishing()) {
                        refreshLayout.finishRefresh();
                        refreshLayout.finishLoadMore();
                    }
                })
                .subscribe(response -> {
                    // Code 0 means success; any other code keeps the current list and shows the
                    // mapped error message.
                    if (response.getCode() == 0) {

                        mOffset = response.data.getOffset();
                        hasMore = response.data.isHasMore();

                        // Cleared only after a successful first-page reply, so a failed refresh
                        // leaves the old photos on screen.
                        if (offset == 0) mFileList.clear();

                        mFileList.addAll(response.data.getList());
                        mAdapter.notifyDataSetChanged();
                    } else {
                        ToastHelper.showToast(HttpErrorNo.getErrorMsg(response.getCode(), response.getMsg()));
                    }
                }, (Throwable e) -> {
                    // Paging state is left unchanged here, so a later load-more asks for the same
                    // page again.
                    ToastHelper.showToast(HttpErrorNo.getErrorMsg(e));
                }));
    }


    private void initView() {
        mTitleLayout = $(R.id.layout_title);
        mTitleLayout.setTitle(title);
        mTitleLayout.setTvLineVisibility(View.VISIBLE);
        mTitleLayout.setOnClickBack(this);
        mTitleLayout.setOnSelectListener(new TitleLayout.OnSelectListener() {
            @Override
            public void onCancel() {
                exitSelectMode();
            }

            @Override
            public void onSelect(boolean isSelectAll) {
                doSelectAll(isSelectAll);
            }
        });

        fileManageDialog = new FileManagePW(this);
        fileManageDialog.setOnOperateListener(mFileManageListener);

        refreshLayout = $(R.id.refresh_layout);
        // Pull to refresh always restarts from offset 0.
        refreshLayout.setOnRefreshListener(refreshLayout -> {
            getFileList(0);
        });
        refreshLayout.setOnLoadMoreListener(refreshLayout -> {
            // With no more pages, no request is sent and no doFinally runs, so the spinner is
            // stopped here directly.
            if (hasMore)
                getFileList(mOffset + count);
            else
                refreshLayout.finishLoadMore();
        });


        // The adapter holds these same two list objects, so later changes only need
        // notifyDataSetChanged.
        mAdapter = new SmartDetailGridAdapter(this, mFileList, mSelectedList);
        mAdapter.setOnItemLongClickListener(itemLongClickListener);
        mAdapter.setOnItemClickListener(itemClickListener);
        mAdapter.setStateViewEnable(true);
        mAdapter.setStateViewLayout(this, R.layout.layout_filelist_empty);

        mRecyclerView = $(R.id.recycler_view);
        // 2dp gaps between the cells of the 4-column grid.
        mRecyclerView.addItemDecoration(new SpacesItemDecoration(ScreenUtils.dpToPx(2), ScreenUtils.dpToPx(2)));
        QuickGridLayoutManager layoutManager = new QuickGridLayoutManager(this, 4);
        mRecyclerView.setLayoutManager(layoutManager);
        mRecyclerView.setAdapter(mAdapter);
    }

    /**
     * RecyclerView 长按事件
     */
    private BaseQuickAdapter.OnItemLongClickListener<OneOSFile> itemLongClickListener = new BaseQuickAdapter.OnItemLongClickListener<OneOSFile>() {
        @Override
        public boolean onLongClick(BaseQuickAdapter<OneOSFile, ?> adapter, View view, int position) {
            intoSelectMode();
            doSelect(position);
            // Returning true consumes the event so no click follows the long press.
            return true;
        }
    };

    /**
     * RecyclerView 点击事件
     */
    private BaseQuickAdapter.OnItemClickListener<OneOSFile> itemClickListener = new BaseQuickAdapter.OnItemClickListener<OneOSFile>() {
        @Override
        public void onClick(BaseQuickAdapter<OneOSFile, ?> adapter, View view, int position) {
            // In select mode a tap toggles that photo; otherwise the photo is opened together with
            // the whole loaded list and the file type.
            if (mAdapter.isSelectMode()) {
                doSelect(position);
            } else {
                FileUtils.openOneFile(SmartSceneDetailActivity.this, position, mFileList, mFileType);
            }
        }
    };

    /**
     * 进入编辑模式
     */
    private void intoSelectMode() {
        // 显示编辑框
        fileManageDialog.showAtLocation(mTitleLayout, Gravity.BOTTOM, 0, 0);
        // 更新编辑框的状态
        fileManageDialog.updatePanelItems(mFileType, mSelectedList);

        mAdapter.setSelectMode(true);
        updateTitle(true);
    }


    /**
     * 退出编辑模式
     */
    private void exitSelectMode() {
        // Dismissing the popup, clearing the selection and resetting the adapter together return
        // the screen to plain browsing; the notify call redraws every cell.
        fileManageDialog.dismiss();
        mSelectedList.clear();
        mAdapter.setSelectMode(false);
        mAdapter.notifyDataSetChanged();
        updateTitle(false);
    }


    /**
     * 执行选中/取消文件
     *
     * @param position
     */
    private void doSelect(int position) {
        // Toggles by membership in the list, which uses OneOSFile's equals through
        // ArrayList.contains and remove.
        if (mSelectedList.contains(mFileList.get(position))) {
            mSelectedList.remove(mFileList.get(position));
        } else {
            mSelectedList.add(mFileList.get(position));
        }
        mAdapter.notifyDataSetChanged();


        // After each toggle the title count and the popup items are rebuilt from the new
        // selection; emptying the selection does not leave select mode.
        updateTitle(true);
        updateManagePanel();
    }


    /**
     * 执行 选中/取消全部文件
     *
     * @param isSelectAll
     */
    private void doSelectAll(boolean isSelectAll) {
        // Select-all copies only the loaded items: with 50 photos loaded and more on the server,
        // the title gets 50 of 50.
        if (isSelectAll) {
            mSelectedList.clear();
            for (OneOSFile item : mFileList) {
                mSelectedList.add(item);
            }
        } else {
            mSelectedList.clear();
        }
        mAdapter.notifyDataSetChanged();

        updateTitle(true);
        updateManagePanel();
    }

    /**
     * 更新标题
     *
     * @param isSelectMode
     */
    private void updateTitle(boolean isSelectMode) {
        // Guards calls made before initView has set the title bar.
        if (mTitleLayout == null) return;

        mTitleLayout.showSelectLayout(isSelectMode);
        mTitleLayout.updateSelectCount(mFileList.size(), mSelectedList.size());
    }

    /**
     * 更新管理面板
     */
    private void updateManagePanel() {
        fileManageDialog.updatePanelItems(mFileType, mSelectedList);
    }


    /**
     * 底部管理面板点击事件
     */
    private final OnFileManageListener mFileManageListener = new OnFileManageListener() {

        @Override
        public void onClick(View view, ArrayList<?> list, FileManageAction operate) {
            // With nothing selected only a hint is shown, and select mode stays on.
            if (EmptyUtils.isEmpty(list)) {
                ToastHelper.showToast(R.string.tip_select_file);
                return;
            }

            if (operate == FileManageAction.DELETE) {
                FileDeleteManager deleteManager = new FileDeleteManager(SmartSceneDetailActivity.this, mOnManageCallback);
                deleteManager.manage(FileManageAction.DELETE, (ArrayList) list);
            } else if (operate == FileManageAction.DOWNLOAD) {
                // Download needs the all-files access permission; without it the request dialog is
                // shown and no download starts.
                if (XXPermissions.isGranted(SmartSceneDetailActivity.this, "android.permission.MANAGE_EXTERNAL_STORAGE")) {
                    FileDownloadManager downloadManager = new FileDownloadManager(SmartSceneDetailActivity.this, mOnManageCallback);
                    downloadManager.manage((ArrayList) list);
                } else {
                    PermissionUtils.showStoragePermissionRequestDialog(SmartSceneDetailActivity.this);
                }
            } else if (operate == FileManageAction.ATTR) {
                FileAttrManager attrManager = new FileAttrManager(SmartSceneDetailActivity.this, mOnManageCallback);
                // Properties are shown for the first selected item only.
                attrManager.manage((OneOSFile) list.get(0));
            } else if (operate == FileManageAction.ALBUM_REMOVE_PIC) {
                FileRemoveManager removeManager = new FileRemoveManager(SmartSceneDetailActivity.this, false, cid, mOnManageCallback);
                removeManager.manage(FileManageAction.ALBUM_REMOVE_PIC, (ArrayList) list);
            }

            // Select mode is left as soon as an action is handed off, including when the
            // permission dialog was shown instead; results come back through mOnManageCallback.
            exitSelectMode();
        }

        // 底部管理面板消失
        @Override
        public void onDismiss() {
        }

    };


    private OnManageCallback mOnManageCallback = new OnManageCallback() {
        @Override
        public void onComplete(FileManageAction operate, boolean success, String message) {
            if (success) {
                // A download does not change the device listing, so nothing is reloaded. Any other
                // successful action reloads from offset 0, which drops pages loaded beyond the
                // first.
                if (operate == FileManageAction.DOWNLOAD) return;

                getFileList(0);
            } else {
                // On failure the manager's message is shown and the list is kept.
                ToastHelper.showToast(message);
            }
        }
    };

}
