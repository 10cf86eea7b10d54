/*
 * Shows a four-column grid of the device's images for one place, fetched in pages using the
 * country, province and city from the launching intent, and lets the user select images and act on
 * them. A long press enters selection mode and opens a bottom action panel. Taps then toggle items
 * in a selection list that the adapter and the panel both read. Panel actions hand the selection
 * to manager classes or to a directory picker. A successful action other than download reloads the
 * first page.
 */
package com.valmevan.lestorage.ui.file.pic;

import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.Gravity;
import android.view.View;

import com.chad.library.adapter4.BaseQuickAdapter;
import com.chad.library.adapter4.layoutmanager.QuickGridLayoutManager;
import com.valmevan.lestorage.R;
import com.valmevan.lestorage.constant.HttpErrorNo;
import com.valmevan.lestorage.model.LoginManage;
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

import org.greenrobot.eventbus.EventBus;

public class SmartAddressDetailActivity extends BaseActivity {
    private static final String TAG = SmartAddressDetailActivity.class.getSimpleName();

    /**
     * Fixed type passed to the action panel and to the file opener, so both treat these images as
     * address-album items.
     */
    private OneOSFileType mFileType = OneOSFileType.ADDRESS;

    private RefreshLayout refreshLayout;

    private SmartDetailGridAdapter mAdapter;
    /**
     * hasMore and mOffset come from the last successful page response, and load-more reads both to
     * decide whether to fetch and from where.
     */
    private boolean hasMore = false;
    private int mOffset = 0;
    /**
     * Page size sent with every request and added to the last reported offset to get the next one.
     */
    private int count = 50;
    private String city;
    private String province;
    private String country;

    /**
     * mFileList is the adapter's data and mSelectedList holds the chosen items. The adapter and
     * the action panel also read mSelectedList, so both lists are only changed in place.
     */
    private ArrayList<OneOSFile> mFileList = new ArrayList<>();
    private ArrayList<OneOSFile> mSelectedList = new ArrayList<>();

    private FileManagePW fileManageDialog;


    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The three extras are the ones SmartAllAddressActivity sets; a missing one stays null and
        // goes into the query map as null.
        Intent intent = getIntent();
        if (intent != null) {
            city = intent.getStringExtra("city");
            province = intent.getStringExtra("province");
            country = intent.getStringExtra("country");
        }
        setContentView(R.layout.activity_common_title_list);
        initView();

    }

    @Override
    public void onResume() {
        super.onResume();
        // Fetches only while the list is empty, so returning from a viewer keeps the loaded pages;
        // if the place has no images, every resume asks again.
        if (mFileList.isEmpty()) {
            getFileList(0);
        }
    }

    @Override
    public void onBackPressed() {
        // Back first leaves selection mode and clears the selection; only a second press closes
        // the screen.
        if (mAdapter.isSelectMode()) {
            exitSelectMode();
            return;
        } else {
            super.onBackPressed();
        }
    }


    /**
     * An offset of 0 replaces the list; any other value appends the response page to it.
     */
    private void getFileList(int offset) {
        // Example: with count 50 and a response reporting offset 0, the next load-more requests
        // offset 50 and its page is appended.
        Map<String, Object> paramMap = new HashMap<>();
        paramMap.put("city", city);
        paramMap.put("province", province);
        paramMap.put("country", country);
        paramMap.put("offset", offset);
        paramMap.put("count", count);

        DeviceAPI deviceAPI = RetrofitManager.getDeviceRetrofit(DeviceAPI.class);
        // doFinally runs after success, error or disposal and ends both the refresh and the
        // load-more indicator, whichever one started the request. The isFinishing check skips view
        // work while the activity is closing.
        compositeDisposable.add(deviceAPI.listAddressImages(paramMap).subscribeOn(Schedulers.io()).observeOn(AndroidSchedulers.mainThread()).doFinally(() -> {
            if (!isFinishing()) {
                refreshLayout.finishRefresh();
                refreshLayout.finishLoadMore();
            }
        }).subscribe(response -> {
            // On a non-zero code the list, offset and hasMore keep their values, so a failed
            // load-more can be retried from the same point.
            if (response.getCode() == 0) {
                mOffset = response.data.getOffset();
                hasMore = response.data.isHasMore();
                if (offset == 0) {
                    mFileList.clear();
                }
                mFileList.addAll(response.data.getList());
                mAdapter.notifyDataSetChanged();
            } else {
                ToastHelper.showToast(HttpErrorNo.getErrorMsg(response.getCode(), response.getMsg()));
            }
        }, throwable -> {
            ToastHelper.showToast(HttpErrorNo.getErrorMsg(throwable));
        }));
    }

    private void initView() {
        mTitleLayout = $(R.id.layout_title);
        // Title falls back from city to province to country, taking the first non-empty one; e.g.
        // an empty city with a province set shows the province.
        mTitleLayout.setTitle(EmptyUtils.isEmpty(city) ? (EmptyUtils.isEmpty(province) ? country : province) : city);
        mTitleLayout.setTvLineVisibility(View.VISIBLE);
        mTitleLayout.setOnClickBack(this);
        mTitleLayout.setOnSelectListener(new TitleLayout.OnSelectListener() {
            @Override
            public void onSelect(boolean shouldSelectAll) {
                doSelectAll(shouldSelectAll);

            }

            @Override
            public void onCancel() {
                exitSelectMode();
            }
        });

        fileManageDialog = new FileManagePW(this);
        fileManageDialog.setOnOperateListener(mFileManageListener);
        // 下拉刷新布局
        refreshLayout = $(R.id.refresh_layout);
        refreshLayout.setOnRefreshListener(refreshLayout -> getFileList(0));
        // With no more pages the spinner is stopped at once, since no request is made that would
        // reach doFinally.
        refreshLayout.setOnLoadMoreListener(refreshLayout -> {
            if (hasMore) {
                getFileList(mOffset + count);
            } else {
                refreshLayout.finishLoadMore();
            }
        });

        // The adapter gets the same list objects held here, so in-place changes to either list
        // show after notifyDataSetChanged.
        mAdapter = new SmartDetailGridAdapter(this, mFileList, mSelectedList);
        mAdapter.setOnItemLongClickListener(itemLongClickListener);
        mAdapter.setOnItemClickListener(itemClickListener);
        mAdapter.setStateViewEnable(true);
        mAdapter.setStateViewLayout(this, R.layout.layout_filelist_empty);
        mRecyclerView = $(R.id.recycler_view);
        mRecyclerView.addItemDecoration(new SpacesItemDecoration(ScreenUtils.dpToPx(2), ScreenUtils.dpToPx(2)));
        QuickGridLayoutManager layoutManager = new QuickGridLayoutManager(this,4);
        mRecyclerView.setLayoutManager(layoutManager); // 布局管理器
        mRecyclerView.setAdapter(mAdapter);
    }

    private void intoSelectMode() {
        // The panel is shown first and then filled from the current selection; doSelect refreshes
        // it again once the pressed item is toggled.
        fileManageDialog.showAtLocation(mTitleLayout, Gravity.BOTTOM, 0, 0);
        fileManageDialog.updatePanelItems(mFileType, mSelectedList);
        mAdapter.setSelectMode(true);
        updateTitle(true);

    }

    private void exitSelectMode() {
        // Clears the selection in place, so the adapter and the panel see no selected items once
        // the grid is redrawn.
        fileManageDialog.dismiss();
        mSelectedList.clear();
        mAdapter.setSelectMode(false);
        mAdapter.notifyDataSetChanged();
        updateTitle(false);
    }

    private BaseQuickAdapter.OnItemLongClickListener<OneOSFile> itemLongClickListener = new BaseQuickAdapter.OnItemLongClickListener<OneOSFile>() {
        @Override
        public boolean onLongClick(BaseQuickAdapter<OneOSFile, ?> adapter, View view, int position) {
            // Each long press enters selection mode, even if it is already on, and then toggles
            // the pressed item. Returning true consumes the event.
            intoSelectMode();
            doSelect(position);
            return true;
        }
    };

    private void doSelect(int position) {
        // The toggle uses the list's equals-based contains and remove, so an item is not added
        // twice; e.g. tapping a selected item drops it and the title count falls by one.
        if (mSelectedList.contains(mFileList.get(position))) {
            mSelectedList.remove(mFileList.get(position));
        } else {
            mSelectedList.add(mFileList.get(position));
        }
        mAdapter.notifyDataSetChanged();
        updateTitle(true);
        updateManagePanel();
    }

    private void doSelectAll(boolean shouldSelectAll) {
        if (shouldSelectAll) {
            // Clearing before copying keeps select-all from duplicating items that were already
            // chosen.
            mSelectedList.clear();
            for (OneOSFile oneOSFile : mFileList) {
                mSelectedList.add(oneOSFile);
            }
        } else {
            mSelectedList.clear();
        }
        mAdapter.notifyDataSetChanged();
        updateTitle(true);
        updateManagePanel();
    }

    private void updateTitle(boolean isEdit) {
        if (mTitleLayout != null) {
            mTitleLayout.showSelectLayout(isEdit);
            // The count is the number selected out of all loaded items, not out of everything the
            // device holds for this place.
            mTitleLayout.updateSelectCount(mFileList.size(), mSelectedList.size());
        }
    }

    private void updateManagePanel() {
        fileManageDialog.updatePanelItems(mFileType, mSelectedList);
    }

    private BaseQuickAdapter.OnItemClickListener<OneOSFile> itemClickListener = new BaseQuickAdapter.OnItemClickListener<OneOSFile>() {
        @Override
        public void onClick(BaseQuickAdapter<OneOSFile, ?> adapter, View view, int position) {
            // In selection mode a tap toggles the item; otherwise the whole loaded list and the
            // tapped position are handed to the opener.
            if (mAdapter.isSelectMode()) {
                doSelect(position);
            } else {
                // 单击打开文件
                FileUtils.openOneFile(SmartAddressDetailActivity.this, position, mFileList, mFileType);
            }
        }
    };

    private final OnFileManageListener mFileManageListener = new OnFileManageListener() {
        @Override
        public void onClick(View view, ArrayList<?> files, FileManageAction fileManageAction) {
            // An empty selection only shows a hint and leaves selection mode on.
            if (EmptyUtils.isEmpty(files)) {
                ToastHelper.showToast(R.string.tip_select_file);
            } else {
                // Delete, download, rename and attribute actions run through managers that report
                // back via mOnManageCallback; rename and attribute act only on the first file.
                if (fileManageAction == FileManageAction.DELETE) {
                    // 删除
                    new FileDeleteManager(SmartAddressDetailActivity.this, mOnManageCallback).manage(fileManageAction,(ArrayList<OneOSFile>) files);
                } else if (fileManageAction == FileManageAction.DOWNLOAD) {
                    // 下载
                    if (XXPermissions.isGranted(SmartAddressDetailActivity.this, "android.permission.MANAGE_EXTERNAL_STORAGE")) {
                        // Download runs only when all-files access is granted; otherwise the
                        // permission dialog is shown and nothing is downloaded.
                        new FileDownloadManager(SmartAddressDetailActivity.this, mOnManageCallback).manage((ArrayList<OneOSFile>) files);
                    } else {
                        // 存储权限未获取
                        PermissionUtils.showStoragePermissionRequestDialog(SmartAddressDetailActivity.this);
                    }
                } else if (fileManageAction == FileManageAction.RENAME) {
                    // 重命名
                    new FileRenameManager(SmartAddressDetailActivity.this, mOnManageCallback).manage((OneOSFile) files.get(0));
                } else if (fileManageAction == FileManageAction.COPY || fileManageAction == FileManageAction.MOVE) {
                    // Copy and move pass the files to the directory picker in a sticky EventBus
                    // event, which a subscriber registered later still receives. The action and a
                    // starting path of public/ go as extras.
                    Intent i = new Intent(SmartAddressDetailActivity.this, SelectDirActivity.class);
                    // A new list is posted so the event keeps its own list of these files,
                    // whatever later happens to the passed-in list.
                    ArrayList<OneOSFile> files_list = new ArrayList<>((ArrayList<OneOSFile>) files);
                    EventBus.getDefault().postSticky(new EventFileMsg(0, files_list));
                    i.putExtra("action", fileManageAction);
                    i.putExtra("curpath", "public/");
                    startActivity(i);
                } else if (fileManageAction == FileManageAction.ATTR) {
                    // 属性查看
                    new FileAttrManager(SmartAddressDetailActivity.this, mOnManageCallback).manage((OneOSFile) files.get(0));
                } else if (fileManageAction == FileManageAction.MOVE_TO_SAFEBOX) {
                    // 保险箱移入
                    ArrayList<OneOSFile> files_list = new ArrayList<>((ArrayList<OneOSFile>) files);
                    // Moving into the safe box first asks the device for the box state before any
                    // picker opens.
                    getSafeBoxStatus(files_list);
                }
                // Selection mode ends as soon as an action is dispatched, before any asynchronous
                // manager has finished.
                exitSelectMode();
            }
        }

        @Override
        public void onDismiss() {

        }
    };

    private OnManageCallback mOnManageCallback = new OnManageCallback() {

        @Override
        public void onComplete(FileManageAction fileManageAction, boolean successfully, String msg) {
            // After a successful download the list is left as it is; other successful actions
            // reload from offset 0, replacing all loaded pages.
            if (successfully) {
                if (fileManageAction == FileManageAction.DOWNLOAD) {
                    // 下载文件
                } else {
                    // 其他操作
                    getFileList(0);
                }
            } else {
                ToastHelper.showToast(msg);
            }
        }
    };

    /**
     * 获取保险箱信息
     */
    private void getSafeBoxStatus(ArrayList<OneOSFile> files_list) {
        // Without device info the request is skipped and the user sees no message.
        if (LoginManage.getInstance().getDeviceInfo() == null) {
            return;
        }
        DeviceAPI deviceAPI = RetrofitManager.getDeviceRetrofit(DeviceAPI.class);
        compositeDisposable.add(deviceAPI.getSafeBoxInfo().subscribeOn(Schedulers.io()).observeOn(AndroidSchedulers.mainThread()).subscribe(response -> {
            if (response.getCode() == 0) {
                if (response.getData() != null) {
                    // Only state 0 opens the picker, with request code 1219 for the result; any
                    // other state ends the flow silently.
                    if (response.getData().getState() == 0) {
                        Intent i = new Intent(SmartAddressDetailActivity.this, SelectDirActivity.class);
                        // The list is copied again so the posted event does not share the list
                        // passed in.
                        ArrayList<OneOSFile> files_list2 = new ArrayList<>(files_list);
                        EventBus.getDefault().postSticky(new EventFileMsg(0, files_list2));
                        i.putExtra("action", FileManageAction.MOVE_TO_SAFEBOX);
                        startActivityForResult(i, 1219);
                    }
                } else {
                    Log.d(TAG, "getSafeBoxStatus: safebox info is null");
                }
            } else {
                ToastHelper.showToast(HttpErrorNo.getErrorMsg(response.getCode(), response.getMsg()));
            }
        }, throwable -> {
            Log.e(TAG, "getSafeBoxStatus: " + throwable.getMessage());
            ToastHelper.showToast(HttpErrorNo.getErrorMsg(throwable));
        }));
    }
}
