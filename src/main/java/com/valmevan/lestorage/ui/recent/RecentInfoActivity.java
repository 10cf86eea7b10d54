/*
 * Lists the files of one recent entry, named by the rid extra, either in a four-column grid or in
 * a linear list, as chosen by the isGridView extra. It reloads them on every resume, on
 * pull-to-refresh and after every successful file action except download. Both adapters are built
 * over the same mFileList and mSelectedList, and select mode is switched on both together, so
 * whichever adapter mAdapter points at shows the current selection. A long press or the row's end
 * icon enters select mode and shows the FileManagePW panel. The chosen action comes back through
 * mFileManageListener, which hands the selection to a manager or to SelectDirActivity, and the
 * managers report through mOnManageCallback.
 */
package com.valmevan.lestorage.ui.recent;

import android.content.Intent;
import android.os.Bundle;
import android.view.Gravity;
import android.view.View;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.chad.library.adapter4.BaseQuickAdapter;
import com.chad.library.adapter4.layoutmanager.QuickGridLayoutManager;
import com.valmevan.lestorage.R;
import com.valmevan.lestorage.constant.HttpErrorNo;
import com.valmevan.lestorage.model.adapter.OneOSFileListAdapter;
import com.valmevan.lestorage.model.adapter.SmartDetailGridAdapter;
import com.valmevan.lestorage.model.device.api.DeviceAPI;
import com.valmevan.lestorage.model.device.bean.EventFileMsg;
import com.valmevan.lestorage.model.device.bean.FileManageAction;
import com.valmevan.lestorage.model.device.bean.OneOSFile;
import com.valmevan.lestorage.model.device.bean.OneOSFileType;
import com.valmevan.lestorage.model.device.fileManager.FileAttrManager;
import com.valmevan.lestorage.model.device.fileManager.FileDeleteManager;
import com.valmevan.lestorage.model.device.fileManager.FileDownloadManager;
import com.valmevan.lestorage.model.device.fileManager.FileRenameManager;
import com.valmevan.lestorage.model.device.fileManager.OnFileManageListener;
import com.valmevan.lestorage.model.device.fileManager.OnManageCallback;
import com.valmevan.lestorage.repository.Retrofit.RetrofitManager;
import com.valmevan.lestorage.ui.BaseActivity;
import com.valmevan.lestorage.ui.file.SelectDirActivity;
import com.valmevan.lestorage.utils.EmptyUtils;
import com.valmevan.lestorage.utils.FileUtils;
import com.valmevan.lestorage.utils.PermissionUtils;
import com.valmevan.lestorage.widget.FileManagePW;
import com.valmevan.lestorage.widget.TitleLayout;
import com.valmevan.lestorage.widget.toast.ToastHelper;
import com.hjq.permissions.XXPermissions;
import com.scwang.smart.refresh.layout.api.RefreshLayout;
import com.scwang.smart.refresh.layout.listener.OnLoadMoreListener;
import com.scwang.smart.refresh.layout.listener.OnRefreshListener;

import io.reactivex.rxjava3.android.schedulers.AndroidSchedulers;
import io.reactivex.rxjava3.schedulers.Schedulers;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

import org.greenrobot.eventbus.EventBus;

public class RecentInfoActivity extends BaseActivity {
    private RecyclerView recyclerView;

    private RefreshLayout refreshLayout;

    private SmartDetailGridAdapter mGridAdapter;
    private OneOSFileListAdapter mListAdapter;
    /**
     * Whichever of the two adapters is attached to recyclerView; it is picked once, in
     * initAdapter.
     */
    private BaseQuickAdapter mAdapter;
    private FileManagePW fileManageDialog;

    private ArrayList<OneOSFile> mFileList = new ArrayList<>();
    private ArrayList<OneOSFile> mSelectedList = new ArrayList<>();

    /**
     * Load-more state: hasMore gates the next page request, and mOffset plus count gives that
     * request's offset.
     */
    private boolean hasMore = false;
    private int mOffset = 0;
    private int count = 50;
    private String rid;
    private String title;

    /**
     * Passed to the manage panel, to file opening and to the delete branch; nothing in this class
     * changes it from PRIVATE.
     */
    private OneOSFileType mFileType = OneOSFileType.PRIVATE;
    private boolean isGridView = true;

    private final OnFileManageListener mFileManageListener = new OnFileManageListener() {
        @Override
        public void onClick(View view, ArrayList<?> selectedList, FileManageAction action) {
            // An empty selection only shows a toast, and select mode stays active.
            if (EmptyUtils.isEmpty(selectedList)) {
                ToastHelper.showToast(R.string.tip_select_file);
            } else {
                if (action == FileManageAction.DELETE) {
                    FileDeleteManager deleteFrg = new FileDeleteManager(RecentInfoActivity.this, mOnManageCallback);
                    // EXFAT, SDCARD and USBDISK files take DELETE_SHIFT; with mFileType at
                    // PRIVATE, the selection goes through the plain DELETE action.
                    if (mFileType == OneOSFileType.EXFAT || mFileType == OneOSFileType.SDCARD || mFileType == OneOSFileType.USBDISK) {
                        deleteFrg.manage(FileManageAction.DELETE_SHIFT, (ArrayList<OneOSFile>) selectedList);
                    } else {
                        deleteFrg.manage(action, (ArrayList<OneOSFile>) selectedList);
                    }
                } else if (action == FileManageAction.DOWNLOAD) {
                    // Download needs the all-files storage permission. Without it the request
                    // dialog is shown and nothing is downloaded, though select mode still exits
                    // below.
                    if (XXPermissions.isGranted(RecentInfoActivity.this, "android.permission.MANAGE_EXTERNAL_STORAGE")) {
                        FileDownloadManager downloadFrg = new FileDownloadManager(RecentInfoActivity.this, mOnManageCallback);
                        downloadFrg.manage((ArrayList<OneOSFile>) selectedList);
                    } else {
                        PermissionUtils.showStoragePermissionRequestDialog(RecentInfoActivity.this);
                    }
                } else if (action == FileManageAction.RENAME) {
                    FileRenameManager renameFrg = new FileRenameManager(RecentInfoActivity.this, mOnManageCallback);
                    // Rename and attributes work on the first selected file only.
                    renameFrg.manage((OneOSFile) selectedList.get(0));
                } else if (action == FileManageAction.COPY || action == FileManageAction.MOVE) {
                    Intent intent = new Intent(RecentInfoActivity.this, SelectDirActivity.class);
                    // The sticky event carries its own copy of the selection, so later edits or
                    // clearing of selectedList do not change what SelectDirActivity receives.
                    ArrayList<OneOSFile> tempList = new ArrayList<>((ArrayList<OneOSFile>) selectedList);
                    EventBus.getDefault().postSticky(new EventFileMsg(0, tempList));
                    intent.putExtra("action", action);
                    intent.putExtra("curpath", "/");
                    // SelectDirActivity starts at the root path and returns its result under
                    // request code 1219.
                    startActivityForResult(intent, 1219);
                } else if (action == FileManageAction.ATTR) {
                    FileAttrManager attrFrg = new FileAttrManager(RecentInfoActivity.this, mOnManageCallback);
                    attrFrg.manage((OneOSFile) selectedList.get(0));
                }
                // Runs after every branch, including those whose managers finish later, so the
                // panel closes and the selection clears as soon as an action is chosen.
                exitSelectMode();
            }
        }

        @Override
        public void onDismiss() {

        }
    };

    private OnManageCallback mOnManageCallback = new OnManageCallback() {
        @Override
        public void onComplete(FileManageAction action, boolean isSuccess, String msg) {
            // A failure only shows the manager's message.
            if (!isSuccess) {
                ToastHelper.showToast(msg);
                return;
            }

            // A successful download returns without reloading; every other successful action
            // reloads the list from offset 0.
            if (action == FileManageAction.DOWNLOAD)
                return;

            getFileList(0);
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_common_title_list);
        // initView must run first: it reads isGridView and the other extras that initAdapter
        // depends on.
        initView();
        initAdapter();
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Reloads on each resume, which also covers coming back from SelectDirActivity or any
        // other screen.
        getFileList(0);
    }

    private void initView() {
        Intent intent = getIntent();
        rid = intent.getStringExtra("rid");
        title = intent.getStringExtra("title");
        // A missing extra gives false, so the list layout is used unless the caller asks for the
        // grid.
        isGridView = intent.getBooleanExtra("isGridView", false);

        mTitleLayout = $(R.id.layout_title);
        mTitleLayout.setTitle(title);
        mTitleLayout.setOnClickBack(this);
        mTitleLayout.setOnSelectListener(new TitleLayout.OnSelectListener() {
            @Override
            public void onSelect(boolean isSelectAll) {
                doSelectAll(isSelectAll);
            }

            @Override
            public void onCancel() {
                exitSelectMode();
            }
        });

        fileManageDialog = new FileManagePW(this);
        fileManageDialog.setOnOperateListener(mFileManageListener);

        refreshLayout = $(R.id.refresh_layout);
        refreshLayout.setOnRefreshListener(new OnRefreshListener() {
            @Override
            public void onRefresh(@NonNull RefreshLayout refreshLayout) {
                getFileList(0);
            }
        });
        refreshLayout.setOnLoadMoreListener(new OnLoadMoreListener() {
            @Override
            public void onLoadMore(@NonNull RefreshLayout refreshLayout) {
                // With count 50 and mOffset 0, the next page is requested at offset 50; with no
                // more data, the load-more spinner is stopped at once.
                if (hasMore) {
                    getFileList(mOffset + count);
                } else {
                    refreshLayout.finishLoadMore();
                }
            }
        });
    }

    private void initAdapter() {
        recyclerView = $(R.id.recycler_view);

        mGridAdapter = new SmartDetailGridAdapter(this, mFileList, mSelectedList);
        mListAdapter = new OneOSFileListAdapter(this, mFileList, mSelectedList);
        // Grid mode shows four columns per row; list mode shows one item per row.
        if (isGridView) {
            mAdapter = mGridAdapter;
            recyclerView.setLayoutManager(new QuickGridLayoutManager(this, 4));
        } else {
            mAdapter = mListAdapter;
            recyclerView.setLayoutManager(new LinearLayoutManager(this));
        }

        mAdapter.setOnItemLongClickListener(new BaseQuickAdapter.OnItemLongClickListener<OneOSFile>() {
            @Override
            public boolean onLongClick(BaseQuickAdapter<OneOSFile, ?> adapter, View view, int position) {
                intoSelectMode();
                doSelect(position);
                return true;
            }
        });
        mAdapter.setOnItemClickListener(new BaseQuickAdapter.OnItemClickListener<OneOSFile>() {
            @Override
            public void onClick(BaseQuickAdapter<OneOSFile, ?> adapter, View view, int position) {
                // Select mode is set on both adapters together, so either check alone would match.
                // In select mode a tap toggles the file instead of opening it.
                if (mListAdapter.isSelectMode || mGridAdapter.isSelectMode()) {
                    doSelect(position);
                } else {
                    // Opening is given the whole list and the tapped position, along with
                    // mFileType.
                    FileUtils.openOneFile(RecentInfoActivity.this, position, mFileList, mFileType);
                }
            }
        });
        mAdapter.addOnItemChildClickListener(R.id.img_end, new BaseQuickAdapter.OnItemChildClickListener<OneOSFile>() {
            @Override
            public void onItemClick(BaseQuickAdapter<OneOSFile, ?> adapter, View view, int position) {
                intoSelectMode();
                doSelect(position);
            }
        });
        // With the state view enabled, layout_filelist_empty is shown while the adapter has no
        // items.
        mAdapter.setStateViewEnable(true);
        mAdapter.setStateViewLayout(this, R.layout.layout_filelist_empty);
        recyclerView.setAdapter(mAdapter);
        mAdapter.notifyDataSetChanged();
    }

    private void intoSelectMode() {
        // The panel is placed from the top of the window, with a y offset of the decor view height
        // plus 20 pixels.
        fileManageDialog.showAtLocation(getWindow().getDecorView(), Gravity.TOP, 0, getWindow().getDecorView().getHeight() + 20);
        fileManageDialog.updatePanelItems(mFileType, mSelectedList);
        mListAdapter.setSelectMode(true);
        mGridAdapter.setSelectMode(true);
        updateTitle(true);
    }

    /**
     * Clears the selection, turns select mode off on both adapters, then redraws the items and
     * restores the normal title.
     */
    private void exitSelectMode() {
        fileManageDialog.dismiss();
        mSelectedList.clear();
        mListAdapter.setSelectMode(false);
        mGridAdapter.setSelectMode(false);
        mAdapter.notifyDataSetChanged();
        updateTitle(false);
    }

    private void doSelect(int position) {
        // Toggles membership using ArrayList's equals-based contains and remove: tapping the same
        // file twice selects it and then deselects it.
        if (mSelectedList.contains(mFileList.get(position))) {
            mSelectedList.remove(mFileList.get(position));
        } else {
            mSelectedList.add(mFileList.get(position));
        }
        mAdapter.notifyDataSetChanged();
        // The title count and panel items follow each change; for example, twelve files with three
        // selected pass 12 and 3 to the title.
        updateTitle(true);
        updateManagePanel();
    }

    private void doSelectAll(boolean isSelectAll) {
        // Select all copies every entry of mFileList; clearing first avoids duplicates when some
        // files were already selected.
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

    private void updateTitle(boolean showSelectLayout) {
        // Guarded because mTitleLayout is a BaseActivity field, assigned only in initView.
        if (mTitleLayout != null) {
            mTitleLayout.showSelectLayout(showSelectLayout);
            mTitleLayout.updateSelectCount(mFileList.size(), mSelectedList.size());
        }
    }

    /**
     * 更新文件管理弹框状态
     */
    private void updateManagePanel() {
        fileManageDialog.updatePanelItems(mFileType, mSelectedList);
    }

    private void getFileList(int offset) {
        Map<String, Object> map = new HashMap<>();
        map.put("rid", rid);
        DeviceAPI deviceAPI = RetrofitManager.getDeviceRetrofit(DeviceAPI.class);
        // The request is made with rid alone, and a successful response replaces mFileList in
        // full.
        compositeDisposable.add(deviceAPI.getRecentFile(rid)
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .doFinally(() -> {
                    refreshLayout.finishRefresh();
                    refreshLayout.finishLoadMore();
                })
                .subscribe(response -> {
                    if (0 == response.getCode()) {
                        mFileList.clear();
                        mFileList.addAll(response.data);
                        // The selection is emptied on every reload. Select mode stays as it was,
                        // so the title keeps its select layout but shows zero selected.
                        mSelectedList.clear();
                        updateTitle(mListAdapter.isSelectMode || mGridAdapter.isSelectMode());
                        mAdapter.notifyDataSetChanged();
                    } else {
                        // Non-zero codes show the message from HttpErrorNo and leave the current
                        // list in place.
                        String errorMsg = HttpErrorNo.getErrorMsg(response.getCode(), response.getMsg());
                        ToastHelper.showToast(errorMsg);
                    }
                }, e -> {
                    if (e != null) {
                        String errorMsg = HttpErrorNo.getErrorMsg(e);
                        ToastHelper.showToast(errorMsg);
                    }
                }));
    }
}
