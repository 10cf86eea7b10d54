/*
 * Lets the user pick a destination folder on the device and then either returns that path to the
 * caller or runs a copy or move of the files handed over through a sticky EventBus message. The
 * current folder lives in mCurPath, where null or empty means a local root list of top-level
 * areas, and each change of it goes through getFileList, which loads one page of subfolders from
 * the device API and refreshes the title, buttons and adapter. Paging state (mOffset, hasMore,
 * count) and the single-entry selection list are shared by the refresh, load-more and click
 * handlers. The confirm button targets the selected folder if there is one, else the current
 * folder, and goes through doManage.
 */
package com.valmevan.lestorage.ui.file;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.chad.library.adapter4.BaseQuickAdapter;
import com.valmevan.lestorage.R;
import com.valmevan.lestorage.constant.HttpErrorNo;
import com.valmevan.lestorage.model.LoginManage;
import com.valmevan.lestorage.model.adapter.SelectDirAdapter;
import com.valmevan.lestorage.model.device.api.DeviceAPI;
import com.valmevan.lestorage.model.device.bean.EventFileMsg;
import com.valmevan.lestorage.model.device.bean.FileManageAction;
import com.valmevan.lestorage.model.device.bean.FileOrderType;
import com.valmevan.lestorage.model.device.bean.OneOSFile;
import com.valmevan.lestorage.model.device.bean.OneOSFileRespData;
import com.valmevan.lestorage.model.device.bean.OneOSFileType;
import com.valmevan.lestorage.model.device.bean.SafeBoxInfo;
import com.valmevan.lestorage.model.device.fileManager.FileMkdirManager;
import com.valmevan.lestorage.model.device.fileManager.OnManageCallback;
import com.valmevan.lestorage.repository.Retrofit.BaseResponse;
import com.valmevan.lestorage.repository.Retrofit.RetrofitManager;
import com.valmevan.lestorage.ui.BaseActivity;
import com.valmevan.lestorage.utils.ClickUtils;
import com.valmevan.lestorage.utils.EmptyUtils;
import com.valmevan.lestorage.utils.FileUtils;
import com.valmevan.lestorage.widget.toast.ToastHelper;
import com.scwang.smart.refresh.layout.api.RefreshLayout;

import io.reactivex.rxjava3.android.schedulers.AndroidSchedulers;
import io.reactivex.rxjava3.core.Single;
import io.reactivex.rxjava3.schedulers.Schedulers;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

public class SelectDirActivity extends BaseActivity implements View.OnClickListener {
    private static final String TAG = "SelectDirActivity";
    /**
     * Backing list for the adapter; cleared on the first page of each load and appended to on
     * later pages.
     */
    private ArrayList<OneOSFile> mFileList = new ArrayList<>();
    /**
     * Holds at most one folder, because the select handler clears it before adding; when non-empty
     * its path overrides mCurPath as the target.
     */
    private ArrayList<OneOSFile> mSelectedList = new ArrayList<>();
    /**
     * Files being copied or moved, filled by the sticky event once this activity registers with
     * EventBus.
     */
    private ArrayList<OneOSFile> mActionList = new ArrayList<>();
    private SelectDirAdapter mAdapter;
    private String mPrePath = null;
    /**
     * Path being browsed; null or empty shows the root list built by getRootDir instead of
     * querying the device.
     */
    private String mCurPath = null;
    private boolean hasMore = false;
    /**
     * Offset reported by the last successful page; load-more requests mOffset + count.
     */
    private int mOffset = 0;
    /**
     * Page size sent with every list request.
     */
    private int count = 100;
    private RelativeLayout mBottomLayout;
    private LinearLayout mNewFolderBtn;
    private Button mPasteBtn;
    private TextView mTitleTipView;
    private TextView mTitleTv;
    private RefreshLayout refreshLayout;

    private FileManageAction action;
    private OneOSFileType mFileType = OneOSFileType.PUBLIC;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_select_to_dir);
        Intent intent = getIntent();
        if (intent != null) {
            // Each extra is cast straight from the intent, so a missing extra leaves the field
            // null and later comparisons against enum constants are simply false.
            action = (FileManageAction) intent.getSerializableExtra("action");
            mPrePath = intent.getStringExtra("curpath");
            mFileType = (OneOSFileType) intent.getSerializableExtra("fileType");
            // Safebox moves, and moves started from inside the safebox, open at "safebox/"; every
            // other action starts at the root list because mCurPath stays null.
            if (action == FileManageAction.MOVE_TO_SAFEBOX) {
                mCurPath = "safebox/";
            } else if (action == FileManageAction.MOVE && mFileType == OneOSFileType.SAFEBOX) {
                mCurPath = "safebox/";
            }
        }
        // Registering on the main thread delivers a pending sticky EventFileMsg at once, so
        // mActionList is filled before the first load runs in onResume.
        EventBus.getDefault().register(this);
        initViews();
        initAdapter();
        updateTitleAndManageView();
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Loads only while the list is empty, so coming back to this screen keeps the folder and
        // page already shown.
        if (EmptyUtils.isEmpty(mFileList)) {
            getFileList(0);
        }
    }

    @Subscribe(sticky = true, threadMode = ThreadMode.MAIN)
    public void Event(EventFileMsg eventFileMsg) {
        // Takes the list of files to act on from the sticky message that started this screen.
        mActionList = eventFileMsg.getOneFileList();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        if (EventBus.getDefault().isRegistered(this)) {
            // Drops the sticky message so a later launch does not pick up this round's file list.
            EventBus.getDefault().removeStickyEvent(EventFileMsg.class);
            EventBus.getDefault().unregister(this);
        }
    }

    @Override
    public void onBackPressed() {
        // Back first climbs one folder level; the activity closes only when tryBackToParentDir
        // reports there is nowhere to go.
        if (tryBackToParentDir()) {
            return;
        }
        super.onBackPressed();
    }

    private void initViews() {
        mBottomLayout = $(R.id.layout_bottom, View.GONE);
        mTitleTipView = findViewById(R.id.txt_title);
        mTitleTv = $(R.id.txt_dir_name);
        mTitleTipView.setText(R.string.title_select_folder);
        mPasteBtn = findViewById(R.id.btn_paste);
        mPasteBtn.setText(R.string.confirm);
        mPasteBtn.setEnabled(false);
        mPasteBtn.setOnClickListener(this);
        TextView mCancelBtn = findViewById(R.id.txt_cancel);
        mCancelBtn.setOnClickListener(this);
        ImageButton mBackBtn = findViewById(R.id.ibtn_back);
        mBackBtn.setOnClickListener(this);
        mNewFolderBtn = findViewById(R.id.btn_new_folder);
        mNewFolderBtn.setOnClickListener(this);
    }

    @Override
    public void onClick(View v) {
        // Debounces taps; rapid repeats are ignored entirely.
        if (ClickUtils.isNormalClick()) {
            String mToCopyPath;
            switch (v.getId()) {
                case R.id.txt_cancel:
                    finish();
                    break;
                case R.id.ibtn_back:
                    if (!tryBackToParentDir()) {
                        finish();
                    }
                    break;
                case R.id.btn_paste:
                    // Target defaults to the folder being browsed and is replaced by the ticked
                    // folder when one exists.
                    mToCopyPath = mCurPath;
                    if (!EmptyUtils.isEmpty(mSelectedList)) {
                        mToCopyPath = mSelectedList.get(0).getPath();
                    }

                    // For a plain move, refuses a target equal to a file's parent folder or lying
                    // under a moved path; for example moving "public/a/" into "public/a/b/"
                    // matches startsWith and shows the child error.
                    if (action == FileManageAction.MOVE) {
                        for (OneOSFile file : mActionList) {
                            if (mToCopyPath.equals(getParentPath(file.getPath()))) {
                                ToastHelper.showToast(R.string.move_err_same);
                                return;
                            }
                            if (mToCopyPath.startsWith(file.getPath())) {
                                ToastHelper.showToast(R.string.move_err_child);
                                return;
                            }
                        }
                    }

                    doManage(mToCopyPath);
                    break;
                case R.id.btn_new_folder:
                    // Creates a folder inside mCurPath and reloads the first page whatever the
                    // outcome, so a failed create still refreshes the list.
                    new FileMkdirManager(this, new OnManageCallback() {
                        @Override
                        public void onComplete(FileManageAction action, boolean success, String errorMsg) {
                            getFileList(0);
                        }
                    }).manage(mCurPath);
                    break;
                default:
                    break;
            }
        }
    }

    private void initAdapter() {
        refreshLayout = $(R.id.refresh_layout);
        // Pull-to-refresh always restarts at offset 0, which clears the list before the new page
        // is added.
        refreshLayout.setOnRefreshListener(refreshLayout -> getFileList(0));
        refreshLayout.setOnLoadMoreListener(refreshLayout -> {
            // Without more data the footer is closed right away so the load-more spinner does not
            // hang.
            if (hasMore) {
                getFileList(mOffset + count);
            } else {
                refreshLayout.finishLoadMore();
            }
        });
        mRecyclerView = $(R.id.recycler_view);
        mRecyclerView.setLayoutManager(new LinearLayoutManager(this));
        mAdapter = new SelectDirAdapter(this, mFileList, mSelectedList);
        mRecyclerView.setAdapter(mAdapter);
        mAdapter.setStateViewEnable(true);
        mAdapter.setStateViewLayout(this, R.layout.layout_filelist_empty);

        mAdapter.setOnItemClickListener(new BaseQuickAdapter.OnItemClickListener<OneOSFile>() {
            @Override
            public void onClick(@NonNull BaseQuickAdapter<OneOSFile, ?> adapter, @NonNull View view,
                                int position) {
                // Tapping a row opens that folder: selection is reset, backslashes become slashes
                // so later prefix and split checks see one separator, and the first page is
                // loaded.
                mSelectedList.clear();
                mCurPath = mFileList.get(position).getPath();
                mCurPath = mCurPath.replace("\\", "/");
                getFileList(0);
            }
        });
        mAdapter.addOnItemChildClickListener(R.id.img_select, new BaseQuickAdapter.OnItemChildClickListener<OneOSFile>() {
            @Override
            public void onItemClick(@NonNull BaseQuickAdapter<OneOSFile, ?> adapter, @NonNull View view, int position) {
                // Toggles a single selection: tapping the ticked folder unticks it, tapping
                // another replaces it.
                OneOSFile file = mFileList.get(position);
                if (mSelectedList.contains(file)) {
                    mSelectedList.remove(file);
                } else {
                    mSelectedList.clear();
                    mSelectedList.add(file);
                }
                // A full refresh redraws both the old and the new tick mark.
                mAdapter.notifyDataSetChanged();
            }
        });
    }

    private void getRootDir() {
        // Builds the root list locally with two fixed entries, public and share, without a network
        // call.
        mFileList.clear();
        // For a safebox move mCurPath is set back to "safebox/", so the next load, title and
        // button state work from the safebox root rather than this list.
        if (action == FileManageAction.MOVE_TO_SAFEBOX) {
            mCurPath = "safebox/";
        }

        OneOSFile device = new OneOSFile();
        device.setPath("public/");
        device.setDir(""); // SelectDirAdapter reads every row's folder
        device.setName(getString(R.string.main_tab_file));
        mFileList.add(device);

        OneOSFile share = new OneOSFile();
        share.setPath("share/");
        share.setDir("");
        share.setName(getString(R.string.file_area_share));
        mFileList.add(share);
        mAdapter.notifyDataSetChanged();
        updateTitleAndManageView();
    }

    private void getFileList(final int offset) {
        Log.d(TAG, "getFileList: mCurPath is " + mCurPath);
        // Empty path means root: the local list is shown and the spinner and both refresh
        // indicators are closed here because no request runs.
        if (EmptyUtils.isEmpty(mCurPath)) {
            getRootDir();
            dismissLoading();
            refreshLayout.finishRefresh();
            refreshLayout.finishLoadMore();
            return;
        }

        // Only directories are requested, since the screen picks a destination folder.
        ArrayList<String> type = new ArrayList<>();
        type.add("dir");

        Map<String, Object> map = new HashMap<>();
        map.put("path", mCurPath);
        map.put("offset", offset);
        map.put("count", count);
        map.put("order", FileOrderType.CT_TIME_DESC.toString().toLowerCase());
        map.put("type", type);
        Single<BaseResponse<OneOSFileRespData>> observable = RetrofitManager
                .getDeviceRetrofit(DeviceAPI.class)
                .listFile(map);
        showLoading(R.string.loading, false);
        // Work runs on the io scheduler and results on the main thread; the disposable is added to
        // compositeDisposable so it can be tied to the activity's life.
        compositeDisposable.add(observable
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .doFinally(() -> {
                    // Runs after success and failure alike, so indicators close and the title,
                    // buttons and tick boxes always match the final mCurPath; tick boxes appear
                    // only below a root area.
                    dismissLoading();
                    refreshLayout.finishRefresh();
                    refreshLayout.finishLoadMore();

                    updateTitleAndManageView();
                    mAdapter.setSelectMode(!isRootPath(mCurPath));
                    mAdapter.notifyDataSetChanged();
                })
                .subscribe(response -> {
                            if (response.getCode() == 0) {
                                // Paging state is taken from the server response rather than
                                // computed from the request.
                                mOffset = response.getData().getOffset();
                                hasMore = response.getData().isHasMore();
                                if (offset == 0) {
                                    // 刷新时清空数组
                                    mFileList.clear();
                                }
                                mFileList.addAll(response.getData().getList());
                            } else {
                                // A non-zero code keeps the current list and only shows the mapped
                                // error text.
                                ToastHelper.showToast(HttpErrorNo.getErrorMsg(response.getCode(), response.getMsg()));
                            }
                        }, e -> {
                            if (e != null) {
                                ToastHelper.showToast(HttpErrorNo.getErrorMsg(e));
                            }
                        }
                ));
    }

    private void getSafeBoxStatus() {
        // Skips the request when no device is known to the login manager.
        if (LoginManage.getInstance().getDeviceInfo() == null) {
            return;
        }
        DeviceAPI service = RetrofitManager.getDeviceRetrofit(DeviceAPI.class);
        compositeDisposable.add(service.getSafeBoxInfo()
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(response -> {
                    if (response.getCode() == 0) {
                        SafeBoxInfo data = response.getData();
                        if (data == null) {
                            return;
                        }
                        // A state of 0 appends a "safebox/" entry to the list currently shown.
                        if (data.getState() == 0) {
                            OneOSFile safebox = new OneOSFile();
                            safebox.setPath("safebox/");
                            safebox.setName(getString(R.string.tool_safebox));
                            mFileList.add(safebox);
                            mAdapter.notifyDataSetChanged();
                        }
                    }
                }, e -> Log.e(TAG, "getSafeBoxStatus: " + e.getMessage())));
    }

    private void updateTitleAndManageView() {
        updateTitle();
        updateBtnView();
    }

    private void updateBtnView() {
        // Confirm and new folder work only inside a folder; at a root they are disabled, dimmed to
        // 0.6 alpha and the bottom bar is hidden.
        if (!isRootPath(mCurPath)) {
            mPasteBtn.setEnabled(true);
            mNewFolderBtn.setEnabled(true);
            mNewFolderBtn.setAlpha(1.0f);
            mPasteBtn.setAlpha(1.0f);
            mBottomLayout.setVisibility(View.VISIBLE);
        } else {
            mPasteBtn.setEnabled(false);
            mNewFolderBtn.setEnabled(false);
            mPasteBtn.setAlpha(0.6f);
            mNewFolderBtn.setAlpha(0.6f);
            mBottomLayout.setVisibility(View.GONE);
        }
    }

    private boolean isRootPath(String path) {
        Log.d(TAG, "isRootPath path = " + path);
        // Empty counts as root because the local root list is showing then.
        if (EmptyUtils.isEmpty(path)) {
            return true;
        }
        // The prefix test and split use mCurPath; paths under other areas such as "safebox/" are
        // never treated as root, which keeps the buttons enabled there.
        boolean flag = mCurPath.startsWith("share/")
                || mCurPath.startsWith("public/")
                || mCurPath.startsWith("sdcard/")
                || mCurPath.startsWith("usbdisk/")
                || mCurPath.startsWith("extdisk/");
        if (flag) {
            // On Android the separator is "/", so "public/" splits to one part and is root, while
            // "public/a/" splits to two and is not.
            String[] arr = mCurPath.split(File.separator);
            return arr.length < 2;
        } else return false;
    }

    private String getParentPath(String path) {
        Log.d(TAG, "getParentPath: path is " + path);
        // Area roots have no parent: null sends the caller back to the root list on the next load,
        // since getFileList treats null as empty.
        if ("/".equalsIgnoreCase(path)
                || "public/".equalsIgnoreCase(path)
                || "usbdisk/".equalsIgnoreCase(path)
                || "sdcard/".equalsIgnoreCase(path)
                || "extdisk/".equalsIgnoreCase(path)
                || "safebox/".equalsIgnoreCase(path)) {
            return null;
        }
        // The trailing slash is dropped first so lastIndexOf finds the separator before the last
        // name: "public/a/b/" becomes "public/a/b", the last slash is at index 8 and the result is
        // "public/a/".
        if (path.endsWith(File.separator)) {
            path = path.substring(0, path.length() - 1);
        }
        // With no slash left, as for "share/" which becomes "share", lastIndexOf gives -1 and the
        // result is an empty string, which also means the root list.
        return path.substring(0, path.lastIndexOf(File.separator) + 1);
    }

    private void updateTitle() {
        Log.e(TAG, "mCurPath ==== " + mCurPath);
        String title;
        if (EmptyUtils.isEmpty(mCurPath)) {
            title = getResources().getString(R.string.select_device_path);
        } else if (mCurPath.equals("/")) {
            title = getResources().getString(R.string.main_tab_file);
        } else if (mCurPath.startsWith("public/")) {
            // Splitting drops the trailing empty part, so "public/a/" gives two parts and keeps
            // the area title, and "public/a/b/" gives three parts and shows "b".
            if (mCurPath.split(File.separator).length > 2) {
                String[] split = mCurPath.split("/");
                title = split[split.length - 1];
            } else {
                title = getResources().getString(R.string.main_tab_file);
            }
        } else if (FileUtils.isRecycleRootPath(mCurPath)) {
            title = getResources().getString(R.string.file_area_recycle);
        } else if (mCurPath.equalsIgnoreCase("usbdisk/")) {
            title = getResources().getString(R.string.tool_external_storage);
        } else if (mCurPath.equals("safebox/")) {
            title = getResources().getString(R.string.tool_safebox);
        } else if (mCurPath.startsWith("share/")) {
            if (mCurPath.split(File.separator).length > 2) {
                String[] split = mCurPath.split("/");
                title = split[split.length - 1];
            } else {
                title = getResources().getString(R.string.file_area_share);
            }
        } else {
            // Any other path shows its last non-empty segment as the title.
            String[] split = mCurPath.split("/");
            title = split[split.length - 1];
        }
        mTitleTv.setText(title);
    }

    private boolean tryBackToParentDir() {
        // Inside the safebox root there is no way up, so back closes the activity instead.
        if ("safebox/".equalsIgnoreCase(mCurPath)) {
            return false;
        }

        if (!EmptyUtils.isEmpty(mCurPath)) {
            mSelectedList.clear();
            // Moving up clears the selection so a folder from the previous level cannot stay the
            // target.
            mCurPath = getParentPath(mCurPath);
            getFileList(0);
            return true;
        }
        return false;
    }

    private void doManage(String path) {
        // Upload needs no server call here; the chosen path goes back to the caller, which does
        // the upload.
        if (action == FileManageAction.UPLOAD) {
            Intent intent = new Intent();
            intent.putExtra("path", path);
            setResult(Activity.RESULT_OK, intent);
            finish();
        } else if (action == FileManageAction.COPY
                || action == FileManageAction.MOVE
                || action == FileManageAction.MOVE_TO_SAFEBOX
                || action == FileManageAction.MOVE_FROM_SAFEBOX) {
            // Any other action not listed here does nothing when confirm is pressed.
            copyOrMove(path);
        }
    }

    private void copyOrMove(final String path) {
        Map<String, Object> map = new HashMap<>();
        map.put("to_dir", path);
        // Sent as is with every copy or move request; the value is defined by the device API.
        map.put("overwrite", 2);
        map.put("path", FileUtils.genPathArray(mActionList));
        DeviceAPI deviceAPI = RetrofitManager.getDeviceRetrofit(DeviceAPI.class);
        // Only COPY uses the copy endpoint; MOVE, MOVE_TO_SAFEBOX and MOVE_FROM_SAFEBOX all use
        // move.
        Single<BaseResponse<Object>> single = action == FileManageAction.COPY ? deviceAPI.copy(map) : deviceAPI.move(map);
        showLoading(R.string.loading, false);
        compositeDisposable.add(single
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .doFinally(() -> dismissLoading())
                .subscribe(response -> {
                            if (response.getCode() == 0) {
                                // A success toast is shown only for COPY and MOVE; safebox moves
                                // finish without one.
                                if (action == FileManageAction.COPY) {
                                    ToastHelper.showToast(R.string.copy_move_file_success);
                                } else if (action == FileManageAction.MOVE) {
                                    ToastHelper.showToast(R.string.copy_move_file_success);
                                }

                                // The result is sent after 1000 ms, which leaves the toast on
                                // screen before the activity closes; the result carries the target
                                // path and the action.
                                new Handler(Looper.getMainLooper())
                                        .postDelayed(new Runnable() {
                                            @Override
                                            public void run() {
                                                Intent intent = new Intent();
                                                intent.putExtra("path", path);
                                                intent.putExtra("action", action);
                                                setResult(Activity.RESULT_OK, intent);
                                                finish();
                                            }
                                        }, 1000);
                            } else {
                                // On a non-zero code the screen stays open so the user can pick
                                // another folder.
                                ToastHelper.showToast(HttpErrorNo.getErrorMsg(response.getCode(), response.getMsg()));
                            }
                        }, e -> {
                            if (e != null) {
                                // Network and parsing errors are mapped to a message and the
                                // activity stays open.
                                ToastHelper.showToast(HttpErrorNo.getErrorMsg(e));
                            }
                        }
                ));
    }

}
