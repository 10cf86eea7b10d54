/*
 * Shows a paged four-column grid of the images grouped under one person, whose id, name and avatar
 * arrive as intent extras, and lets the user open, select and manage those images. Pages of 50 are
 * fetched through DeviceAPI.listPersonImages into mFileList, which the adapter shares with the
 * activity along with mSelectedList, so every change to either list is followed by
 * notifyDataSetChanged. A long press enters select mode, which shows the FileManagePW panel. The
 * panel's actions go to file-manager helpers that report back through mOnManageCallback, and that
 * callback reloads from offset 0 after any successful change. The title bar's more menu renames
 * the person through ModifyNameActivity or removes the person through PersonShowManager.
 */
package com.valmevan.lestorage.ui.file.pic;

import android.app.Activity;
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
import com.valmevan.lestorage.model.device.bean.EventFileMsg;
import com.valmevan.lestorage.model.device.bean.FileManageAction;
import com.valmevan.lestorage.model.device.bean.OneOSFile;
import com.valmevan.lestorage.model.device.bean.OneOSFileType;
import com.valmevan.lestorage.model.device.fileManager.FileAttrManager;
import com.valmevan.lestorage.model.device.fileManager.FileDeleteManager;
import com.valmevan.lestorage.model.device.fileManager.FileDownloadManager;
import com.valmevan.lestorage.model.device.fileManager.FileRemoveManager;
import com.valmevan.lestorage.model.device.fileManager.FileRenameManager;
import com.valmevan.lestorage.model.device.fileManager.OnFileManageListener;
import com.valmevan.lestorage.model.device.fileManager.OnManageCallback;
import com.valmevan.lestorage.model.device.fileManager.PersonShowManager;
import com.valmevan.lestorage.repository.Retrofit.RetrofitManager;
import com.valmevan.lestorage.ui.BaseActivity;
import com.valmevan.lestorage.ui.file.SelectDirActivity;
import com.valmevan.lestorage.utils.EmptyUtils;
import com.valmevan.lestorage.utils.FileUtils;
import com.valmevan.lestorage.utils.PermissionUtils;
import com.valmevan.lestorage.utils.ScreenUtils;
import com.valmevan.lestorage.widget.FileManagePW;
import com.valmevan.lestorage.widget.SpacesItemDecoration;
import com.valmevan.lestorage.widget.TitleLayout;
import com.valmevan.lestorage.widget.dialog.TaskManageDialog;
import com.valmevan.lestorage.widget.toast.ToastHelper;
import com.hjq.permissions.XXPermissions;
import com.scwang.smart.refresh.layout.api.RefreshLayout;

import io.reactivex.rxjava3.android.schedulers.AndroidSchedulers;
import io.reactivex.rxjava3.schedulers.Schedulers;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

import org.greenrobot.eventbus.EventBus;

public class SmartPersonDetailActivity extends BaseActivity {

    /**
     * Passed to the manage panel and to FileUtils.openOneFile, so both treat the grid items as
     * smart-person images.
     */
    private OneOSFileType mFileType = OneOSFileType.SMARTPER;
    private SmartDetailGridAdapter mAdapter;
    private RefreshLayout refreshLayout;
    /**
     * Paging state from the last response: hasMore gates load-more, and the next page is requested
     * at mOffset + count.
     */
    private boolean hasMore = false;
    private int mOffset = 0;
    private int count = 50;
    /**
     * The adapter receives these same list instances, so the activity mutates them in place and
     * never replaces them.
     */
    private ArrayList<OneOSFile> mFileList = new ArrayList<>();
    private ArrayList<OneOSFile> mSelectedList = new ArrayList<>();
    private FileManagePW fileManageDialog;
    private String cid;
    private String title;
    private String avatar;
    /**
     * Request code for ModifyNameActivity, matched in onActivityResult to pick up the new person
     * name.
     */
    private static final int REQUEST_CODE_MODIFY_NAME = 1;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Intent intent = getIntent();
        // A missing or empty "name" extra falls back to the unknown-person string, so the title is
        // never blank.
        if (intent != null) {
            cid = intent.getStringExtra("cid");
            title = intent.getStringExtra("name");
            avatar = intent.getStringExtra("avatar");
            if (EmptyUtils.isEmpty(title)) {
                title = getString(R.string.unknown_person);
            }
        }

        setContentView(R.layout.activity_common_title_list);
        initView();
    }

    @Override
    public void onResume() {
        super.onResume();
        // Loads only while the list is empty, so returning from another screen keeps the loaded
        // pages and scroll state. An empty result is fetched again on every resume.
        if (mFileList.isEmpty()) {
            getFileList(0);
        }
    }

    /**
     * 重命名结果回调
     *
     * @param requestCode 请求码
     * @param resultCode  返回码
     * @param data        返回参数
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // Only a successful rename result with data replaces the title. Cancelling
        // ModifyNameActivity leaves it unchanged.
        if (requestCode == REQUEST_CODE_MODIFY_NAME && resultCode == Activity.RESULT_OK && data != null) {
            String newName = data.getStringExtra("newName");
            title = newName;
            mTitleLayout.setTitle(title);
        }
    }

    @Override
    public void onBackPressed() {
        // In select mode, back clears the selection and hides the panel instead of leaving the
        // screen.
        if (mAdapter.isSelectMode()) {
            exitSelectMode();
        } else {
            super.onBackPressed();
        }
    }

    private void initView() {
        mTitleLayout = $(R.id.layout_title);
        mTitleLayout.setTitle(title);
        mTitleLayout.setTvLineVisibility(View.VISIBLE);
        mTitleLayout.setOnClickBack(this);
        mTitleLayout.setTransImg(R.drawable.icon_title_more);
        mTitleLayout.setTransImgVisibility(View.VISIBLE);
        // The more icon opens the person-level menu, not the per-image manage panel.
        mTitleLayout.setTransImgClickListener(v -> {
            showManageDialog();
        });
        mTitleLayout.setOnSelectListener(new TitleLayout.OnSelectListener() {
            @Override
            public void onCancel() {
                exitSelectMode();
            }

            @Override
            public void onSelect(boolean isAllSelect) {
                doSelectAll(isAllSelect);
            }
        });

        fileManageDialog = new FileManagePW(this);
        fileManageDialog.setOnOperateListener(mFileManageListener);

        refreshLayout = $(R.id.refresh_layout);
        refreshLayout.setOnRefreshListener(refreshLayout -> {
            getFileList(0);
        });
        refreshLayout.setOnLoadMoreListener(refreshLayout -> {
            // When the server reported no more items, the load-more spinner is stopped at once and
            // no request is made.
            if (hasMore) {
                getFileList(mOffset + count);
            } else {
                refreshLayout.finishLoadMore();
            }
        });
        // The adapter reads mSelectedList to draw the checked state, which is why the selection
        // methods only need to notify it.
        mAdapter = new SmartDetailGridAdapter(this, mFileList, mSelectedList);
        mAdapter.setOnItemLongClickListener(itemLongClickListener);
        mAdapter.setOnItemClickListener(itemClickListener);
        mAdapter.setStateViewEnable(true);
        mAdapter.setStateViewLayout(this, R.layout.layout_filelist_empty);
        mRecyclerView = $(R.id.recycler_view);
        mRecyclerView.addItemDecoration(new SpacesItemDecoration(ScreenUtils.dpToPx(2), ScreenUtils.dpToPx(2)));
        // Four columns with a 2dp gap on each axis.
        mRecyclerView.setLayoutManager(new QuickGridLayoutManager(this, 4));
        mRecyclerView.setAdapter(mAdapter);
    }

    /**
     * 获取文件列表
     */
    private void getFileList(int offset) {
        Map<String, Object> params = new HashMap<>();
        params.put("cid", cid);
        params.put("offset", offset);
        params.put("count", count);
        // Requests count items starting at offset for this cid. A zero offset means a full reload.
        DeviceAPI deviceRetrofit = RetrofitManager.getDeviceRetrofit(DeviceAPI.class);
        // Adding the subscription to compositeDisposable lets the base activity dispose it, so a
        // late response does not reach a destroyed screen.
        compositeDisposable.add(
                deviceRetrofit.listPersonImages(params)
                        .subscribeOn(Schedulers.io())
                        .observeOn(AndroidSchedulers.mainThread())
                        .doFinally(() -> {
                            // Skips the refresh-layout calls once the activity is finishing.
                            // Otherwise both refresh and load-more spinners are stopped, whichever
                            // one started the request.
                            if (isFinishing()) {
                                return;
                            }
                            refreshLayout.finishRefresh();
                            refreshLayout.finishLoadMore();
                        })
                        .subscribe(response -> {
                            if (response.getCode() == 0) {
                                // Stores the offset the server reports for this page. If it
                                // reports 0 with count 50, the next load-more asks for offset 50.
                                mOffset = response.data.getOffset();
                                hasMore = response.data.isHasMore();
                                // Offset 0 replaces the list and any other offset appends, so a
                                // pull-to-refresh after paging drops the extra pages.
                                if (offset == 0) {
                                    mFileList.clear();
                                }
                                mFileList.addAll(response.data.getList());
                                mAdapter.notifyDataSetChanged();
                            } else {
                                ToastHelper.showToast(HttpErrorNo.getErrorMsg(response.getCode(), response.getMsg()));
                            }
                        }, error -> {
                            ToastHelper.showToast(HttpErrorNo.getErrorMsg(error));
                        })
        );
    }

    /**
     * 进入多选模式
     */
    private void intoSelectMode() {
        // 显示多选管理面板
        fileManageDialog.showAtLocation(getWindow().getDecorView(), Gravity.TOP, 0, getWindow().getDecorView().getHeight() + 20);
        // Fills the panel's actions for the current selection before the first item is toggled.
        // doSelect then refreshes it again.
        fileManageDialog.updatePanelItems(mFileType, mSelectedList);
        mAdapter.setSelectMode(true);
        updateTitle(true);
    }

    /**
     * 退出多选模式
     */
    private void exitSelectMode() {
        fileManageDialog.dismiss();
        // Clearing the shared list also clears the adapter's checked state, so selections do not
        // survive into the next select mode.
        mSelectedList.clear();
        mAdapter.setSelectMode(false);
        mAdapter.notifyDataSetChanged();
        updateTitle(false);
    }

    /**
     * 选择
     *
     * @param position 点击的位置
     */
    private void doSelect(int position) {
        // Toggles the tapped file by list equality: a second tap on a selected item removes it.
        // The title count and the panel actions are then recomputed from the new selection.
        if (mSelectedList.contains(mFileList.get(position))) {
            mSelectedList.remove(mFileList.get(position));
        } else {
            mSelectedList.add(mFileList.get(position));
        }
        mAdapter.notifyDataSetChanged();
        updateTitle(true);
        updateManagePanel();
    }


    /**
     * 全选/取消全选
     */
    private void doSelectAll(boolean isSelectAll) {
        // Select-all copies every loaded item, not items on pages that have not been fetched yet,
        // so the count equals mFileList.size().
        if (isSelectAll) {
            mSelectedList.clear();
            for (OneOSFile file : mFileList) {
                mSelectedList.add(file);
            }
        } else {
            mSelectedList.clear();
        }
        mAdapter.notifyDataSetChanged();
        updateTitle(true);
        updateManagePanel();
    }

    /**
     * 更新Title信息
     *
     * @param editMode 是否是编辑模式
     */
    private void updateTitle(boolean editMode) {
        if (mTitleLayout != null) {
            mTitleLayout.showSelectLayout(editMode);
            // Shows selected versus loaded totals, for example 3 of 50 after three taps on a first
            // page.
            mTitleLayout.updateSelectCount(mFileList.size(), mSelectedList.size());
        }
    }

    /**
     * 更新管理面板的状态
     */
    private void updateManagePanel() {
        fileManageDialog.updatePanelItems(mFileType, mSelectedList);
    }

    /**
     * 更多操作对话框（重命名 / 删除人物）
     */
    private void showManageDialog() {
        ArrayList<String> actionList = new ArrayList<>();
        actionList.add(getString(R.string.file_manage_rename));
        actionList.add(getString(R.string.smart_person_delete));
        TaskManageDialog taskManageDialog = new TaskManageDialog(this, actionList);
        taskManageDialog.setOnItemClickListener(new TaskManageDialog.OnActionListener() {
            @Override
            public void onClick(int index) {
                // Index 0 is rename and any other index is delete person, matching the order the
                // two strings were added to actionList.
                if (index == 0) {
                    Intent intent = new Intent(SmartPersonDetailActivity.this, ModifyNameActivity.class);
                    intent.putExtra("cid", cid);
                    intent.putExtra("name", title);
                    intent.putExtra("avatar", avatar);
                    startActivityForResult(intent, REQUEST_CODE_MODIFY_NAME);
                } else {
                    // Removes the whole person through PersonShowManager. On success the callback
                    // reloads the list from offset 0.
                    new PersonShowManager(SmartPersonDetailActivity.this, true, cid, mOnManageCallback).manage(FileManageAction.ALBUM_REMOVE_PIC);
                }
            }
        });
        taskManageDialog.show();
    }

    /**
     * item长按
     */
    private BaseQuickAdapter.OnItemLongClickListener<OneOSFile> itemLongClickListener = new BaseQuickAdapter.OnItemLongClickListener<OneOSFile>() {
        @Override
        public boolean onLongClick(BaseQuickAdapter<OneOSFile, ?> adapter, View view, int position) {
            // A long press always enters select mode and then toggles the pressed item, so it
            // starts out selected.
            intoSelectMode();
            doSelect(position);
            return true;
        }
    };

    /**
     * item点击
     */
    private BaseQuickAdapter.OnItemClickListener<OneOSFile> itemClickListener = new BaseQuickAdapter.OnItemClickListener<OneOSFile>() {
        @Override
        public void onClick(BaseQuickAdapter<OneOSFile, ?> adapter, View view, int position) {
            // Outside select mode a tap opens the file viewer with the full loaded list and the
            // tapped position, so paging through the viewer stays within the loaded items.
            if (mAdapter.isSelectMode()) {
                doSelect(position);
            } else {
                FileUtils.openOneFile(SmartPersonDetailActivity.this, position, mFileList, mFileType);
            }
        }
    };

    /**
     * 文件管理选项回调
     */
    private final OnFileManageListener mFileManageListener = new OnFileManageListener() {
        @Override
        public void onClick(View v, ArrayList<?> items, FileManageAction actionType) {
            // With nothing selected only a hint is shown and select mode stays on.
            if (EmptyUtils.isEmpty(items)) {
                ToastHelper.showToast(R.string.tip_select_file);
            } else {
                //noinspection unchecked
                if (actionType == FileManageAction.DELETE) {
                    new FileDeleteManager(SmartPersonDetailActivity.this, mOnManageCallback).manage(FileManageAction.DELETE, (ArrayList<OneOSFile>) items);
                } else if (actionType == FileManageAction.DOWNLOAD) {
                    // Download runs only when MANAGE_EXTERNAL_STORAGE is granted. Otherwise a
                    // permission dialog is shown, and select mode still exits below.
                    if (XXPermissions.isGranted(SmartPersonDetailActivity.this, "android.permission.MANAGE_EXTERNAL_STORAGE")) {
                        new FileDownloadManager(SmartPersonDetailActivity.this, mOnManageCallback).manage((ArrayList<OneOSFile>) items);
                    } else {
                        PermissionUtils.showStoragePermissionRequestDialog(SmartPersonDetailActivity.this);
                    }
                } else if (actionType == FileManageAction.RENAME) {
                    // Rename and attributes act on the first selected item only.
                    new FileRenameManager(SmartPersonDetailActivity.this, mOnManageCallback).manage((OneOSFile) items.get(0));
                } else if (actionType == FileManageAction.COPY || actionType == FileManageAction.MOVE) {
                    Intent intent = new Intent(SmartPersonDetailActivity.this, SelectDirActivity.class);
                    // The selection is copied into a new list and posted as a sticky event, so
                    // SelectDirActivity can read it after it starts even though mSelectedList is
                    // cleared right after.
                    ArrayList<OneOSFile> list = new ArrayList<>((ArrayList<OneOSFile>) items);
                    EventBus.getDefault().postSticky(new EventFileMsg(0, list));
                    intent.putExtra("action", actionType);
                    intent.putExtra("curpath", "/");
                    startActivity(intent);
                } else if (actionType == FileManageAction.ATTR) {
                    new FileAttrManager(SmartPersonDetailActivity.this, mOnManageCallback).manage((OneOSFile) items.get(0));
                } else {
                    // Every action not matched above removes the selected images from this person
                    // with ALBUM_REMOVE_PIC, passing cid to say which person.
                    new FileRemoveManager(SmartPersonDetailActivity.this, true, cid, mOnManageCallback).manage(FileManageAction.ALBUM_REMOVE_PIC, (ArrayList<OneOSFile>) items);
                }
                // Leaves select mode right after dispatching, before any manager reports back.
                exitSelectMode();
            }
        }

        @Override
        public void onDismiss() {

        }
    };

    private OnManageCallback mOnManageCallback = new OnManageCallback() {
        @Override
        public void onComplete(FileManageAction actionType, boolean success, String msg) {
            if (success) {
                // Download leaves the list unchanged. Every other successful action triggers a
                // reload from offset 0 so removed or renamed images show up.
                if (actionType == FileManageAction.DOWNLOAD) {
                    // 下载不影响列表，无需刷新
                } else {
                    getFileList(0);
                }
            } else {
                // On failure the manager's message is shown and the list is not reloaded.
                ToastHelper.showToast(msg);
            }
        }
    };
}
