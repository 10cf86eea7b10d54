/*
 * Lists the device's recycle bin, one page at a time, with private and public tabs. getFileList
 * fills mFileList, which the adapter shares and draws. Long press or the end icon enters select
 * mode, which fills mSelectedList, the list shared with the adapter and the action panel. From
 * that panel the user restores the selection or deletes it for good. The title's more-menu clears
 * the whole bin of the current tab. Each successful change reloads the list from offset 0.
 */
package com.valmevan.lestorage.ui.file;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.view.Gravity;
import android.view.View;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.chad.library.adapter4.BaseQuickAdapter;
import com.alvoza.midialog.DialogAction;
import com.alvoza.midialog.DialogGravity;
import com.alvoza.midialog.LenovoDialog;
import com.google.android.material.tabs.TabLayout;
import com.valmevan.lestorage.R;
import com.valmevan.lestorage.constant.HttpErrorNo;
import com.valmevan.lestorage.model.adapter.OneOSFileListAdapter;
import com.valmevan.lestorage.model.device.api.DeviceAPI;
import com.valmevan.lestorage.model.device.bean.FileManageAction;
import com.valmevan.lestorage.model.device.bean.FileOrderType;
import com.valmevan.lestorage.model.device.bean.OneOSFile;
import com.valmevan.lestorage.model.device.bean.OneOSFileRespData;
import com.valmevan.lestorage.model.device.bean.OneOSFileType;
import com.valmevan.lestorage.model.device.fileManager.FileDeleteManager;
import com.valmevan.lestorage.model.device.fileManager.OnFileManageListener;
import com.valmevan.lestorage.model.device.fileManager.OnManageCallback;
import com.valmevan.lestorage.repository.Retrofit.BaseResponse;
import com.valmevan.lestorage.repository.Retrofit.RetrofitManager;
import com.valmevan.lestorage.ui.BaseActivity;
import com.valmevan.lestorage.utils.EmptyUtils;
import com.valmevan.lestorage.utils.FileUtils;
import com.valmevan.lestorage.widget.FileManagePW;
import com.valmevan.lestorage.widget.TitleLayout;
import com.valmevan.lestorage.widget.dialog.TaskManageDialog;
import com.valmevan.lestorage.widget.toast.ToastHelper;
import com.scwang.smart.refresh.layout.api.RefreshLayout;

import io.reactivex.rxjava3.android.schedulers.AndroidSchedulers;
import io.reactivex.rxjava3.core.Single;
import io.reactivex.rxjava3.schedulers.Schedulers;

import java.net.SocketTimeoutException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

/**
 * 回收站
 * */

public class RecycleActivity extends BaseActivity {
    private static final String TAG = "RecycleActivity";


    // RecyclerView
    private RecyclerView recyclerView;
    private OneOSFileListAdapter mAdapter;
    /**
     * This list and mSelectedList are handed to the adapter and changed in place. Every change
     * must be followed by notifyDataSetChanged.
     */
    private ArrayList<OneOSFile> mFileList = new ArrayList<>();
    private ArrayList<OneOSFile> mSelectedList = new ArrayList<>();


    // 操作窗口
    private FileManagePW fileManageDialog;



    /**
     * The bin being shown. A tab change sets it at once, and a successful load sets it again.
     */
    private String mPath = "/.recycle/";
    private boolean hasMore = false;
    /**
     * The offset the server reported for the last page loaded. The next page is requested at
     * mOffset + count; for example, after the first page the request uses 0 + 50 = 50.
     */
    private int mOffset = 0;
    private int count = 50;
    // 排序类型
    private FileOrderType mFileOrderType = FileOrderType.MD_TIME_DESC;
    /**
     * Always RECYCLE. It tells the action panel which actions to offer.
     */
    private OneOSFileType mFileType = OneOSFileType.RECYCLE;

    // refreshLayout
    private RefreshLayout refreshLayout;
    private TabLayout tabLayout;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_recycle_list);

        initView();
    }


    @Override
    public void onResume() {
        super.onResume();

        // Loads only when nothing is loaded yet, so returning to the screen keeps the current
        // list. An empty bin is fetched again on each resume.
        if (mFileList.isEmpty()){
            getFileList(0, mPath);
        }
    }

    @Override
    public void onBackPressed() {
        // While selecting, Back leaves select mode instead of closing the screen.
        if (mAdapter.isSelectMode) {
            exitSelectMode();
        } else {
            super.onBackPressed();
        }
    }

    private void initView() {
        Intent intent = getIntent();
        String path = intent.getStringExtra("path");
        String name = intent.getStringExtra("name");

        mTitleLayout = $(R.id.layout_title);
        mTitleLayout.setOnClickBack(this);
        mTitleLayout.setTransImgVisibility(View.VISIBLE);
        mTitleLayout.setTransImg(R.drawable.icon_title_more);
        mTitleLayout.setTransImgClickListener(v -> showManageDialog());

        // The "path" extra only chooses the title. The list itself always starts from mPath's
        // initial value.
        if (path.equals("/.recycle/")) {
            mTitleLayout.setTitle(R.string.tool_recycle);
        } else {
            mTitleLayout.setTitle(name);
        }

        mTitleLayout.setOnSelectListener(new TitleLayout.OnSelectListener() {
            @Override
            public void onCancel() {
                exitSelectMode();
            }

            @Override
            public void onSelect(boolean isAll) {
                doSelectAll(isAll);
            }
        });

        // FileManage
        fileManageDialog = new FileManagePW(this);
        fileManageDialog.setOnOperateListener(mFileManageListener);

        // RefreshLayout
        refreshLayout = $(R.id.refresh_layout);
        // Pull-to-refresh always reloads the first page of the current bin.
        refreshLayout.setOnRefreshListener(refreshLayout -> getFileList(0, mPath));
        refreshLayout.setOnLoadMoreListener(refreshLayout -> {
            // With no more pages, the load-more spinner is stopped at once because no request will
            // stop it.
            if (hasMore) {
                getFileList(mOffset + count, mPath);
            } else {
                refreshLayout.finishLoadMore();
            }
        });
        tabLayout = $(R.id.tab_layout);
        // 添加Tab
        tabLayout.addTab(tabLayout.newTab().setText(getString(R.string.file_area_private)));
        tabLayout.addTab(tabLayout.newTab().setText(getString(R.string.file_area_public)));

        // 设置Tab的点击监听
        tabLayout.addOnTabSelectedListener(new TabLayout.OnTabSelectedListener() {
            @Override
            public void onTabSelected(TabLayout.Tab tab) {
                // Tab 0 is the private bin and tab 1 is the public bin.
                if (tab.getPosition() == 0) {
                    mPath = "/.recycle/";
                } else {
                    mPath = "public/.recycle/";
                }
                getFileList(0, mPath);
            }

            @Override
            public void onTabUnselected(TabLayout.Tab tab) {

            }

            @Override
            public void onTabReselected(TabLayout.Tab tab) {
                // Tapping the current tab again reloads that bin from the start.
                if (tab.getPosition() == 0) {
                    mPath = "/.recycle/";
                } else {
                    mPath = "public/.recycle/";
                }
                getFileList(0, mPath);
            }
        });

        initAdapter();
    }


    private void initAdapter() {
        recyclerView = $(R.id.recycler_view);
        recyclerView.setLayoutManager(new LinearLayoutManager(this));
        mAdapter = new OneOSFileListAdapter(this, mFileList, mSelectedList);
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
                // Outside select mode, a plain tap does nothing.
                if (mAdapter.isSelectMode) {
                    doSelect(position);
                }
            }
        });

        // The end icon acts like a long press on its row.
        mAdapter.addOnItemChildClickListener(R.id.img_end, new BaseQuickAdapter.OnItemChildClickListener<OneOSFile>() {
            @Override
            public void onItemClick(BaseQuickAdapter<OneOSFile, ?> adapter, View view, int position) {
                intoSelectMode();
                doSelect(position);
            }
        });

        // The empty layout is shown whenever the adapter has no items.
        mAdapter.setStateViewEnable(true);
        mAdapter.setStateViewLayout(this, R.layout.layout_filelist_empty);
        recyclerView.setAdapter(mAdapter);
        mAdapter.notifyDataSetChanged();
    }

    private void intoSelectMode() {
        fileManageDialog.showAtLocation(getWindow().getDecorView(), Gravity.TOP, 0,
                getWindow().getDecorView().getHeight() + 20);
        // The panel's actions depend on the RECYCLE type and on the current selection.
        fileManageDialog.updatePanelItems(mFileType, mSelectedList);
        mAdapter.setSelectMode(true);
        updateTitle(true);
    }

    private void exitSelectMode() {
        // Leaving select mode hides the panel, drops the whole selection and redraws the rows
        // without checkboxes.
        fileManageDialog.dismiss();
        mSelectedList.clear();
        mAdapter.setSelectMode(false);
        mAdapter.notifyDataSetChanged();
        updateTitle(false);
    }

    private void doSelect(int position) {
        // Toggles the item. A selected item is removed and an unselected one is added, so the same
        // item cannot be selected twice.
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
     * Select all copies only the files loaded so far, not pages that are not yet fetched.
     */
    private void doSelectAll(boolean isAll) {
        if (isAll) {
            mSelectedList.clear();
            for (OneOSFile file : mFileList) {
                mSelectedList.add(file);
            }
        } else {
            mSelectedList.clear();
        }
        mAdapter.notifyDataSetChanged();
        updateTitle(true);
    }

    private void updateTitle(boolean toShow) {
        if (mTitleLayout != null) {
            mTitleLayout.showSelectLayout(toShow);
            // Shows the selected count against the number of loaded files.
            mTitleLayout.updateSelectCount(mFileList.size(), mSelectedList.size());
        }
    }

    private void updateManagePanel() {
        fileManageDialog.updatePanelItems(mFileType, mSelectedList);
    }



    /**
     * Requests count (50) entries from offset in path. A 0 offset replaces the list and any other
     * offset appends to it.
     */
    private void getFileList(int offset, String path) {
        Map<String, Object> params = new HashMap<>();
        params.put("path", path);
        params.put("offset", offset);
        params.put("count", count);
        // Sends the sort order as the enum's string form in lower case.
        params.put("order", mFileOrderType.toString().toLowerCase());

        Single<BaseResponse<OneOSFileRespData>> single = RetrofitManager.getDeviceRetrofit(DeviceAPI.class).listFile(params);
        compositeDisposable.add(single
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .doFinally(() -> {
                    refreshLayout.finishRefresh();
                    refreshLayout.finishLoadMore();
                })
                .subscribe(response -> {
                            if (response.getCode() == 0) {
                                // mPath, mOffset and hasMore change only when the server returns
                                // code 0.
                                mPath = path;
                                mOffset = response.data.getOffset();
                                hasMore = response.data.isHasMore();
                                // Only a first-page load clears the old rows. Later pages are
                                // added after them.
                                if (offset == 0) {
                                    mFileList.clear();
                                }
                                mFileList.addAll(response.data.getList());
                                mAdapter.notifyDataSetChanged();
                            } else {
                                ToastHelper.showToast(HttpErrorNo.getErrorMsg(response.getCode(), response.getMsg()));
                            }
                        }, e -> {
                            // A failed request shows the error and leaves the list unchanged.
                            if (e != null){
                                ToastHelper.showToast(HttpErrorNo.getErrorMsg(e));
                            }
                        }
                ));
    }

    private void doRecover() {
        DeviceAPI api = RetrofitManager.getDeviceRetrofit(DeviceAPI.class);
        Map<String, Object> params = new HashMap<>();
        // The path array is built here, on the call, before the listener's exitSelectMode clears
        // mSelectedList.
        params.put("path", FileUtils.genPathArray(mSelectedList));
        compositeDisposable.add(api.recover(params)
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(response -> {
                            if (response.getCode() == 0) {
                                ToastHelper.showToast(R.string.tip_file_recover_success);
                                // After a restore, the bin is reloaded from the start so the
                                // restored files disappear.
                                getFileList(0, mPath);
                            } else {
                                ToastHelper.showToast(HttpErrorNo.getErrorMsg(response.getCode(), response.getMsg()));
                            }
                        }, e -> {
                            if (e != null){
                                ToastHelper.showToast(HttpErrorNo.getErrorMsg(e));
                            }
                        }
                ));
    }

    private final OnFileManageListener mFileManageListener = new OnFileManageListener() {
        @Override
        public void onClick(View view, ArrayList<?> fileList, FileManageAction action) {
            // An empty selection shows a hint and returns early, so select mode stays on.
            if (EmptyUtils.isEmpty(fileList)) {
                ToastHelper.showToast(R.string.tip_select_file);
                return;
            }

            if (action == FileManageAction.DELETE_SHIFT) {
                FileDeleteManager deleteManager = new FileDeleteManager(RecycleActivity.this, mOnManageCallback);
                // Permanent deletion is done by FileDeleteManager, which reports back through
                // mOnManageCallback.
                deleteManager.manage(FileManageAction.DELETE_SHIFT, (ArrayList<OneOSFile>) fileList);
            } else if (action == FileManageAction.RECOVER) {
                doRecover();
            }
            // Select mode ends as soon as an action is sent, before its result arrives.
            exitSelectMode();
        }

        @Override
        public void onDismiss() {

        }
    };

    private OnManageCallback mOnManageCallback = new OnManageCallback() {
        @Override
        public void onComplete(FileManageAction action, boolean isSuccess, String errMsg) {
            // A successful delete reloads the first page. A failed one shows the message and keeps
            // the list.
            if (isSuccess) {
                getFileList(0, mPath);
            } else {
                ToastHelper.showToast(errMsg);
            }
        }
    };

    private void showManageDialog() {
        ArrayList<String> items = new ArrayList<>();
        // The menu has one entry, so position 0 is always "clean".
        items.add(getString(R.string.recycle_clean));

        TaskManageDialog taskManageDialog = new TaskManageDialog(this, items);
        taskManageDialog.setOnItemClickListener(new TaskManageDialog.OnActionListener() {
            @Override
            public void onClick(int position) {
                if (position == 0) {
                    showDeleteDialog();
                }
            }
        });
        taskManageDialog.show();
    }

    private void showDeleteDialog() {
        // The confirm text is chosen by bin: private bin text for "/.recycle/", public bin text
        // for any other path.
        new LenovoDialog.Builder(this)
                .title(R.string.recycle_clean)
                .content(mPath.equalsIgnoreCase("/.recycle/") ? R.string.recycle_clean_tip : R.string.recycle_clean_public_tip)
                .contentGravity(DialogGravity.LEFT)
                .positive(R.string.confirm)
                .negative(R.string.cancel)
                .onNegative(new LenovoDialog.SingleButtonCallback() {
                    @Override
                    public void onClick(LenovoDialog dialog, DialogAction which) {
                        dialog.dismiss();
                    }
                })
                .onPositive(new LenovoDialog.SingleButtonCallback() {
                    @Override
                    public void onClick(LenovoDialog dialog, DialogAction which) {
                        dialog.dismiss();
                        cleanDir();
                    }
                })
                .show();
    }


    // 清空文件夹
    private void cleanDir() {
        // The loading dialog stays until the request ends.
        showLoading(R.string.recycle_cleaning);

        DeviceAPI api = RetrofitManager.getDeviceRetrofit(DeviceAPI.class);
        Map<String, Object> params = new HashMap<>();
        // Only the bin of the current tab is cleared.
        params.put("path", new String[]{mPath});
        compositeDisposable.add(api.cleanDir(params)
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(response -> {
                            if (response.getCode() == 0) {
                                dismissLoading();
                                ToastHelper.showToast(R.string.recycle_clean_success);
                                getFileList(0, mPath);
                            } else {
                                dismissLoading();
                                ToastHelper.showToast(HttpErrorNo.getErrorMsg(response.getCode(), response.getMsg()));
                            }
                        }, e -> {
                            if (e != null){
                                // A timeout keeps the loading dialog for another 20 seconds (20 *
                                // 1000 ms), then hides it with no toast and no reload. Other
                                // errors hide it at once and show a toast.
                                if (e instanceof SocketTimeoutException) {
                                    new Handler().postDelayed(new Runnable() {
                                        @Override
                                        public void run() {
                                            dismissLoading();
                                        }
                                    }, 20 * 1000);
                                } else {
                                    dismissLoading();
                                    ToastHelper.showToast(HttpErrorNo.getErrorMsg(e));
                                }
                            }
                        }
                ));
    }
}
