/*
 * Searches the device's files by keyword under a starting folder and shows the matches in a paged
 * list with pull-to-refresh and load-more. Typing a keyword and pressing Enter or the search label
 * stores it and calls search, which asks the device's searchDb API for one page and then replaces
 * or extends mFileList, the list the adapter draws. A long press or the end icon on a row turns on
 * select mode, which shows two popups: a manage panel and a select bar. Both share mSelectedList
 * with the adapter. Actions picked in the panel go to file managers whose success callback runs
 * the search again from the first page, while copy, move and safe-box moves hand the files to
 * SelectDirActivity through a sticky EventBus event.
 */
package com.valmevan.lestorage.ui.file;

import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.chad.library.adapter4.BaseQuickAdapter;
import com.valmevan.lestorage.R;
import com.valmevan.lestorage.constant.HttpErrorNo;
import com.valmevan.lestorage.model.LoginManage;
import com.valmevan.lestorage.model.adapter.OneOSFileListAdapter;
import com.valmevan.lestorage.model.device.api.DeviceAPI;
import com.valmevan.lestorage.model.device.bean.EventFileMsg;
import com.valmevan.lestorage.model.device.bean.FileManageAction;
import com.valmevan.lestorage.model.device.bean.FileOrderType;
import com.valmevan.lestorage.model.device.bean.OneOSFile;
import com.valmevan.lestorage.model.device.bean.OneOSFileRespData;
import com.valmevan.lestorage.model.device.bean.OneOSFileType;
import com.valmevan.lestorage.model.device.bean.SafeBoxInfo;
import com.valmevan.lestorage.model.device.fileManager.FileAttrManager;
import com.valmevan.lestorage.model.device.fileManager.FileDeleteManager;
import com.valmevan.lestorage.model.device.fileManager.FileDownloadManager;
import com.valmevan.lestorage.model.device.fileManager.FileRenameManager;
import com.valmevan.lestorage.model.device.fileManager.OnFileManageListener;
import com.valmevan.lestorage.model.device.fileManager.OnManageCallback;
import com.valmevan.lestorage.repository.Retrofit.BaseResponse;
import com.valmevan.lestorage.repository.Retrofit.RetrofitManager;
import com.valmevan.lestorage.ui.BaseActivity;
import com.valmevan.lestorage.utils.EmptyUtils;
import com.valmevan.lestorage.utils.FileUtils;
import com.valmevan.lestorage.utils.InputMethodUtils;
import com.valmevan.lestorage.utils.PermissionUtils;
import com.valmevan.lestorage.widget.ClearEditText;
import com.valmevan.lestorage.widget.FileManagePW;
import com.valmevan.lestorage.widget.SelectModePopup;
import com.valmevan.lestorage.widget.toast.ToastHelper;
import com.hjq.permissions.Permission;
import com.hjq.permissions.XXPermissions;
import com.scwang.smart.refresh.layout.api.RefreshLayout;

import io.reactivex.rxjava3.android.schedulers.AndroidSchedulers;
import io.reactivex.rxjava3.core.Single;
import io.reactivex.rxjava3.schedulers.Schedulers;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

import org.greenrobot.eventbus.EventBus;

/**
 * The screen can start with two extras: "filePath" sets the folder to search under and "mFileType"
 * sets the file type used when opening files and building the manage panel.
 */
public class SearchActivity extends BaseActivity {
    private static final String TAG = "SearchActivity";
    private ClearEditText searchEdit;
    private OneOSFileListAdapter mAdapter;
    /**
     * The adapter is built around this list, so every change to it must be followed by
     * notifyDataSetChanged before the rows match.
     */
    private ArrayList<OneOSFile> mFileList = new ArrayList<>();
    /**
     * Holds the files picked in select mode. The adapter and the manage panel are both handed this
     * same list, so it is changed in place and never replaced.
     */
    private ArrayList<OneOSFile> mSelectedList = new ArrayList<>();
    private FileManagePW fileManageDialog;
    private SelectModePopup selectModePopup;
    private RefreshLayout refreshLayout;
    private RecyclerView recyclerView;

    /**
     * These two fields come from the last successful search reply, and load-more uses them to
     * decide whether to fetch another page and where that page starts.
     */
    private boolean hasMore = false;
    private int mOffset = 0;
    /**
     * Page size sent with every search request, and the step that load-more adds to the last
     * offset.
     */
    private int count = 50;
    private FileOrderType mFileOrderType = FileOrderType.MD_TIME_DESC;
    private OneOSFileType mFileType = OneOSFileType.PRIVATE;
    private String mSearchPath = "/";
    /**
     * Stays null until the user first submits the search box, and search refuses to run while it
     * is empty.
     */
    private String mSearchFilter = null;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_search_file);

        initView();
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    @Override
    public void onBackPressed() {
        // While in select mode, Back only leaves that mode, and a second press closes the screen.
        if (mAdapter.isSelectMode) {
            exitSelectMode();
        } else {
            super.onBackPressed();
        }
    }

    private void initView() {
        Intent intent = getIntent();
        String path = intent.getStringExtra("filePath");
        Log.d(TAG, "initView: path is " + path);
        // An empty or missing "filePath" keeps the root folder "/" as the search folder.
        if (!EmptyUtils.isEmpty(path)) {
            mSearchPath = path;
        }
        OneOSFileType fileType = (OneOSFileType) intent.getSerializableExtra("mFileType");
        if (fileType != null) {
            mFileType = fileType;
        }


        ImageView ibtnBack = $(R.id.ibtn_back);
        ibtnBack.setOnClickListener(v -> finish());
        searchEdit = $(R.id.search_edit);
        searchEdit.requestFocus();
        InputMethodUtils.showKeyboard(this, searchEdit, 200);
        searchEdit.setOnKeyListener(new View.OnKeyListener() {
            @Override
            public boolean onKey(View v, int keyCode, KeyEvent event) {
                // Reacting only to ACTION_UP runs one search per Enter press rather than one for
                // key down and one for key up. Returning false lets the edit box still get the
                // key.
                if (keyCode == KeyEvent.KEYCODE_ENTER && event.getAction() == KeyEvent.ACTION_UP) {
                    // The filter is read from the box at submit time, so later refreshes and
                    // load-more pages use the last submitted text, not whatever is typed now.
                    mSearchFilter = String.valueOf(searchEdit.getText());
                    InputMethodUtils.hideKeyboard(SearchActivity.this);
                    search(0);
                }
                return false;
            }
        });

        TextView tvSearch = $(R.id.tv_search, new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                mSearchFilter = String.valueOf(searchEdit.getText());
                InputMethodUtils.hideKeyboard(SearchActivity.this);
                search(0);
            }
        });

        fileManageDialog = new FileManagePW(this);
        fileManageDialog.setOnOperateListener(mFileManageListener);
        selectModePopup = new SelectModePopup(this);
        selectModePopup.setOnSelectListener(new SelectModePopup.OnSelectListener() {
            @Override
            public void onCancel() {
                exitSelectMode();
            }

            @Override
            public void onSelect(boolean selectAll) {
                doSelectAll(selectAll);
            }
        });

        refreshLayout = $(R.id.refresh_layout);
        // 下拉刷新监听器
        refreshLayout.setOnRefreshListener(r -> search(0));
        // 上拉加载更多监听器
        refreshLayout.setOnLoadMoreListener(r -> {
            if (hasMore) {
                // The next page starts after the one the server last returned. Without more
                // results the footer is stopped at once, so it does not keep spinning.
                search(mOffset + count);
            } else {
                // Without this call the load-more footer would keep spinning, because search is
                // not called and its doFinally never runs.
                r.finishLoadMore();
            }
        });

        initAdapter();
    }

    // 初始化Adapter
    private void initAdapter() {
        recyclerView = $(R.id.recycler_view);
        recyclerView.setLayoutManager(new LinearLayoutManager(this));
        mAdapter = new OneOSFileListAdapter(this, mFileList, mSelectedList);
        mAdapter.setOnItemLongClickListener(new BaseQuickAdapter.OnItemLongClickListener<OneOSFile>() {
            @Override
            public boolean onLongClick(BaseQuickAdapter<OneOSFile, ?> adapter, View view, int position) {
                // A long press both opens select mode and toggles the pressed row, so the row is
                // selected as soon as the mode starts.
                intoSelectMode();
                doSelect(position);

                return true;
            }
        });
        mAdapter.setOnItemClickListener(new BaseQuickAdapter.OnItemClickListener<OneOSFile>() {
            @Override
            public void onClick(BaseQuickAdapter<OneOSFile, ?> adapter, View view, int position) {
                // In select mode a tap only toggles the row. Outside it, a folder opens in
                // FileListActivity and any other file is opened with the whole result list and its
                // position.
                if (mAdapter.isSelectMode) {
                    doSelect(position);
                } else {
                    if (mFileList.get(position).isDirectory()) {
                        Intent intent = new Intent(SearchActivity.this, FileListActivity.class);
                        intent.putExtra("path", mFileList.get(position).getPath());
                        intent.putExtra("name", mFileList.get(position).getName());
                        startActivity(intent);
                    } else {
                        FileUtils.openOneFile(SearchActivity.this, position, mFileList, mFileType);
                    }
                }
            }
        });
        mAdapter.addOnItemChildClickListener(R.id.img_end, new BaseQuickAdapter.OnItemChildClickListener<OneOSFile>() {
            @Override
            public void onItemClick(BaseQuickAdapter<OneOSFile, ?> adapter, View view, int position) {
                // The row's end icon acts like a long press.
                intoSelectMode();
                doSelect(position);
            }
        });

        // With the state view on, the layout_filelist_empty view shows whenever mFileList has no
        // items, for example before the first search.
        mAdapter.setStateViewEnable(true);
        mAdapter.setStateViewLayout(this, R.layout.layout_filelist_empty);
        recyclerView.setAdapter(mAdapter);
        mAdapter.notifyDataSetChanged();
    }

    private void intoSelectMode() {
        // 进入选择模式
        fileManageDialog.showAtLocation(getWindow().getDecorView(),
                Gravity.TOP, 0, getWindow().getDecorView().getHeight() + 20);
        // The panel is built from the current selection, which is still empty here. doSelect then
        // rebuilds it after the row is added.
        fileManageDialog.updatePanelItems(mFileType, mSelectedList);

        selectModePopup.show(getWindow().getDecorView());

        mAdapter.setSelectMode(true);
        updateTitle();
    }

    private void exitSelectMode() {
        fileManageDialog.dismiss();

        selectModePopup.dismiss();

        // The selection is cleared before select mode is turned off, so no row stays marked and
        // the next session starts empty.
        mSelectedList.clear();
        mAdapter.setSelectMode(false);
        mAdapter.notifyDataSetChanged();
        updateTitle();
    }

    private void doSelect(int position) {
        // Toggles the row: a file already in the selection is removed, and any other file is
        // added. Title and panel are updated after each change because the allowed actions depend
        // on what is selected.
        if (mSelectedList.contains(mFileList.get(position))) {
            mSelectedList.remove(mFileList.get(position));
        } else {
            mSelectedList.add(mFileList.get(position));
        }
        mAdapter.notifyDataSetChanged();
        updateTitle();
        updateManagePanel();
    }

    private void doSelectAll(boolean selectAll) {
        if (selectAll) { // 全选
            // Clearing before copying keeps files from appearing twice when select-all is pressed
            // again. Afterwards both sizes are equal, for example 30 of 30.
            mSelectedList.clear();
            for (OneOSFile file : mFileList) {
                mSelectedList.add(file);
            }
        } else { // 取消全选
            mSelectedList.clear();
        }
        mAdapter.notifyDataSetChanged();
        updateTitle();
        updateManagePanel();
    }

    private void updateTitle() {
        if (selectModePopup != null) {
            // Shows the total number of results next to the number selected. The null check skips
            // this when the popup does not exist.
            selectModePopup.updateSelectCount(mFileList.size(), mSelectedList.size());
        }
    }

    private void updateManagePanel() {
        fileManageDialog.updatePanelItems(mFileType, mSelectedList);
    }

    private void search(int offset) {
        // With no keyword nothing is sent. Both refresh indicators are stopped here, since
        // doFinally below is never reached, so a pull-to-refresh with an empty box does not spin
        // forever.
        if (EmptyUtils.isEmpty(mSearchFilter)) {
            ToastHelper.showToast(getResources().getString(R.string.hint_search_file));
            refreshLayout.finishRefresh();
            refreshLayout.finishLoadMore();
            return;
        }

        Map<String, Object> params = new HashMap<>();
        params.put("path", mSearchPath);
        params.put("offset", offset);
        params.put("count", count);
        // The order enum's name is sent in lower case, so MD_TIME_DESC goes out as "md_time_desc".
        params.put("order", mFileOrderType.toString().toLowerCase());

        params.put("keyword", mSearchFilter);

        DeviceAPI deviceAPI = RetrofitManager.getDeviceRetrofit(DeviceAPI.class);
        Single<BaseResponse<OneOSFileRespData>> request = deviceAPI.searchDb(params);
        compositeDisposable.add(request.subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .doFinally(() -> {
                    refreshLayout.finishRefresh();
                    refreshLayout.finishLoadMore();
                }).subscribe((resData) -> {
                    // Only code 0 counts as success. Any other code shows the server's message and
                    // leaves the list and paging state as they were.
                    if (resData.getCode() == 0) {
                        // Paging follows the offset the server reports, not the one requested. If
                        // a reply reports offset 50, the next load-more asks for 50 + 50 = 100.
                        mOffset = resData.data.getOffset();
                        hasMore = resData.data.isHasMore();
                        // The requested offset decides the mode: 0 means a new search and replaces
                        // the results, and any other value adds the next page to the end.
                        if (offset == 0) {
                            mFileList.clear();
                        }
                        mFileList.addAll(resData.data.getList());
                        mAdapter.notifyDataSetChanged();
                    } else {
                        ToastHelper.showToast(HttpErrorNo.getErrorMsg(resData.getCode(), resData.getMsg()));
                    }
                }, (e) -> {
                    if (e != null) {
                        ToastHelper.showToast(HttpErrorNo.getErrorMsg(e));
                    }
                })
        );
    }

    private final OnFileManageListener mFileManageListener = new OnFileManageListener() {
        @Override
        public void onClick(View v, ArrayList<?> files, FileManageAction action) {
            // Nothing is done without a selection. Otherwise the action is started and select mode
            // is then left in every branch, including the one where download only asks for storage
            // permission.
            if (EmptyUtils.isEmpty(files)) {
                ToastHelper.showToast(R.string.tip_select_file);
            } else {
                if (action == FileManageAction.DELETE) {
                    new FileDeleteManager(SearchActivity.this, mOnManageCallback)
                            .manage(FileManageAction.DELETE, (ArrayList<OneOSFile>) files);
                } else if (action == FileManageAction.DOWNLOAD) {
                    if (XXPermissions.isGranted(SearchActivity.this, Permission.MANAGE_EXTERNAL_STORAGE)) {
                        new FileDownloadManager(SearchActivity.this, mOnManageCallback).manage((ArrayList<OneOSFile>)files);
                    } else {
                        // 提示获取存储权限
                        PermissionUtils.showStoragePermissionRequestDialog(SearchActivity.this);
                    }
                } else if (action == FileManageAction.RENAME) {
                    // Rename and attributes use only the first selected file.
                    new FileRenameManager(SearchActivity.this, mOnManageCallback).manage((OneOSFile) files.get(0));
                } else if (action == FileManageAction.COPY || action == FileManageAction.MOVE) {
                    Intent intent = new Intent(SearchActivity.this, SelectDirActivity.class);
                    // The event gets its own copy, so clearing the selection in exitSelectMode
                    // just after cannot change what it carries if files is that same list.
                    // SelectDirActivity gets the action and the search folder as extras.
                    ArrayList<OneOSFile> filesData = new ArrayList<>((ArrayList<OneOSFile>) files);
                    EventBus.getDefault().postSticky(new EventFileMsg(0, filesData));
                    intent.putExtra("action", action);
                    intent.putExtra("curpath", mSearchPath);
                    startActivity(intent);
                } else if (action == FileManageAction.MOVE_TO_SAFEBOX) {
                    ArrayList<OneOSFile> filesData = new ArrayList<>((ArrayList<OneOSFile>) files);
                    // A move to the safe box first checks the safe box's state over the network,
                    // and select mode is left before that answer arrives.
                    getSafeBoxStatus(filesData);
                } else if (action == FileManageAction.ATTR) {
                    new FileAttrManager(SearchActivity.this, mOnManageCallback).manage((OneOSFile) files.get(0));
                }

                exitSelectMode();
            }
        }

        @Override
        public void onDismiss() {

        }
    };

    private OnManageCallback mOnManageCallback = new OnManageCallback() {
        @Override
        public void onComplete(FileManageAction action, boolean success, String info) {
            // On success the search runs again from offset 0, so the list shows the result of the
            // change. On failure only the manager's message is shown and the list is kept.
            if (success) {
                search(0);
            } else {
                ToastHelper.showToast(info);
            }
        }
    };

    private void getSafeBoxStatus(ArrayList<OneOSFile> filesData) {
        // Without device info the move is dropped without any message.
        if (LoginManage.getInstance().getDeviceInfo() == null) {
            return;
        }
        DeviceAPI deviceAPI = RetrofitManager.getDeviceRetrofit(DeviceAPI.class);

        compositeDisposable.add(deviceAPI.getSafeBoxInfo().subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread()).subscribe(resData -> {
                    if (resData.getCode() == 0) {
                        SafeBoxInfo safeBoxInfo = resData.getData();
                        if (safeBoxInfo != null) {
                            // Only state 0 opens the folder picker. Any other state does nothing
                            // visible here, and unlike copy or move no "curpath" extra is passed.
                            if (safeBoxInfo.getState() == 0) {
                                Intent intent = new Intent(this, SelectDirActivity.class);
                                // Copied again so the sticky event holds its own list.
                                ArrayList<OneOSFile> filesEvent = new ArrayList<>(filesData);
                                EventBus.getDefault().postSticky(new EventFileMsg(0, filesEvent));
                                intent.putExtra("action", FileManageAction.MOVE_TO_SAFEBOX);
                                startActivity(intent);
                            }
                        } else {
                            Log.d(TAG, "getSafeBoxStatus: safebox info is null");
                        }
                    } else {
                        ToastHelper.showToast(HttpErrorNo.getErrorMsg(resData.getCode(), resData.getMsg()));
                    }
                }, (e) -> {
                    // Network or parsing errors are logged and also shown as a toast, while a null
                    // data body with code 0 is only logged.
                    Log.e(TAG, "getSafeBoxStatus: " + e.getMessage());
                    ToastHelper.showToast(HttpErrorNo.getErrorMsg(e));
                })
        );
    }
}
