/*
 * Shows one folder or one file category of the storage device as a paged list or grid, and drives
 * selection, upload, sorting and file operations on it. Arguments from newInstance set the
 * starting path, the category and the home flag, and onCreate turns them into flags that hide the
 * add button and the manage panel at storage roots. onResume reloads the saved sort order and the
 * type filter, then requests the first page if the list is empty. getFileList fetches pages of 50,
 * either as a folder listing or from the type database, into mFileList, which both adapters share
 * along with mSelectedList. Long-press or the end icon enters select mode, where the manage panel
 * hands each action to a manager class whose completion callback reloads the first page.
 */
package com.valmevan.lestorage.ui.file;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.chad.library.adapter4.BaseQuickAdapter;
import com.chad.library.adapter4.layoutmanager.QuickGridLayoutManager;
import com.google.android.material.tabs.TabLayout;
import com.valmevan.lestorage.R;
import com.valmevan.lestorage.constant.HttpErrorNo;
import com.valmevan.lestorage.model.LoginManage;
import com.valmevan.lestorage.model.adapter.OneOSFileGridAdapter;
import com.valmevan.lestorage.model.adapter.OneOSFileListAdapter;
import com.valmevan.lestorage.model.device.api.DeviceAPI;
import com.valmevan.lestorage.model.device.bean.ActionMenu;
import com.valmevan.lestorage.model.device.bean.DriveInfo;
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
import com.valmevan.lestorage.model.device.fileManager.FileMkdirManager;
import com.valmevan.lestorage.model.device.fileManager.FileRenameManager;
import com.valmevan.lestorage.model.device.fileManager.OnFileManageListener;
import com.valmevan.lestorage.model.device.fileManager.OnManageCallback;
import com.valmevan.lestorage.model.phone.bean.LocalFileType;
import com.valmevan.lestorage.repository.Retrofit.BaseResponse;
import com.valmevan.lestorage.repository.Retrofit.RetrofitManager;
import com.valmevan.lestorage.repository.database.bean.UserSettings;
import com.valmevan.lestorage.repository.database.dao.UserSettingDao;
import com.valmevan.lestorage.ui.BaseActivity;
import com.valmevan.lestorage.ui.BaseFragment;
import com.valmevan.lestorage.utils.BackHandlerHelper;
import com.valmevan.lestorage.utils.ClickUtils;
import com.valmevan.lestorage.utils.EmptyUtils;
import com.valmevan.lestorage.utils.FileUtils;
import com.valmevan.lestorage.utils.PermissionUtils;
import com.valmevan.lestorage.widget.FileManagePW;
import com.valmevan.lestorage.widget.SelectModePopup;
import com.valmevan.lestorage.widget.dialog.ActionFileTypeDialog;
import com.valmevan.lestorage.widget.dialog.FileSortDialog;
import com.valmevan.lestorage.widget.toast.ToastHelper;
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
 * Acts as its own click, back, item-click and long-click handler, so view taps, the hosting
 * activity's back dispatch and both adapters all reach the same selection and navigation logic.
 */
public class FileListFragment extends BaseFragment implements View.OnClickListener, BackHandlerHelper.FragmentBackHandler, BaseQuickAdapter.OnItemLongClickListener<OneOSFile>, BaseQuickAdapter.OnItemClickListener<OneOSFile> {

    private static final String TAG = "FileListFragment";

    private ArrayList<DriveInfo> mDriveList = new ArrayList<>();
    /**
     * Rows shown by both adapters, which are built on this same instance. It is therefore cleared
     * and refilled in place, never replaced, and positions from item clicks index straight into
     * it.
     */
    private ArrayList<OneOSFile> mFileList = new ArrayList<>();

    /**
     * Files picked in select mode, shared by reference with both adapters so they can draw check
     * states. Toggling uses contains and remove, so it depends on OneOSFile equality.
     */
    private ArrayList<OneOSFile> mSelectedList = new ArrayList<>();

    /**
     * Per-user preferences taken from LoginManage. getFileList, the layout switch and sorting all
     * dereference it, and initViewLayout closes the activity when it is null.
     */
    private UserSettings mUserSettings;

    /**
     * Starts as "/" but onCreate replaces it with the defaultPath argument. getFileList writes the
     * requested path back only after a successful reply.
     */
    private String mPath = "/";                              // 文件列表当前路径
    private boolean hasMore = false;                         // 文件列表是否还有更多
    /**
     * Taken from the server's reply, not from the request. Load-more asks for mOffset + count, so
     * a reply offset of 0 with count 50 makes the next request use offset 50.
     */
    private int mOffset = 0;                                 // 列表偏移量
    private int count = 50;                                  // 列表每次刷新数量

    /**
     * Default order is newest modification first; iniConfigs overrides it from saved settings on
     * every resume.
     */
    private FileOrderType mFileOrderType = FileOrderType.MD_TIME_DESC;

    private OneOSFileType mFileType = OneOSFileType.PRIVATE; // 默认私有盘类型
    /**
     * Type names sent as the "type" field, filled by initTabDatas from the category and tab. For
     * example, DOC tab 1 gives ["pdf"] and a folder view on tab 0 gives ["all"]. getFileList
     * compares its own copy against this list to drop stale replies.
     */
    private ArrayList<String> mFileTypeList = new ArrayList<>();

    /**
     * Tab 0 in a folder view lists the folder itself. Any other tab, or any DOC, PICTURE, VIDEO or
     * AUDIO view, queries the type database instead.
     */
    private int tabPosition = 0;                             // file type select position

    /**
     * Set in onCreate from the path and category. showAddView controls the add button.
     * showManageView decides whether long-press and the end icon enter select mode; otherwise the
     * end icon opens directories. isHomeView only changes the bottom padding used in select mode.
     */
    private boolean showAddView = true;
    private boolean showManageView = false;
    private boolean isHomeView = false;

    private View view;
    private RecyclerView recyclerView;
    /**
     * Whichever of the two adapters is attached to recyclerView. Selection and loading notify only
     * this one; the other is notified when it is attached again.
     */
    private BaseQuickAdapter mAdapter;
    private OneOSFileListAdapter mListAdapter;
    private OneOSFileGridAdapter mGridAdapter;
    private TabLayout tabLayout;
    private RelativeLayout mSortLayout;
    private TextView sortTv;
    private ImageView sortIv, addIv, modeIv;
    /**
     * Popup with the action buttons for the current selection; its items are rebuilt from
     * mFileType and mSelectedList on every selection change.
     */
    private FileManagePW fileManageDialog;
    private RefreshLayout refreshLayout;

    /**
     * Popup offering select-all and cancel, and showing how many loaded rows are selected.
     */
    private SelectModePopup selectModePopup;

    /**
     * Packs the starting path, category and home flag into the arguments bundle, so onCreate can
     * read them back even after the system recreates the fragment.
     */
    public static FileListFragment newInstance(String path, OneOSFileType type, boolean isHome) {
        FileListFragment fragment = new FileListFragment();
        Bundle bundle = new Bundle();
        bundle.putString("defaultPath", path);
        bundle.putSerializable("mFileType", type);
        bundle.putBoolean("isHomeView", isHome);
        fragment.setArguments(bundle);
        return fragment;
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Without arguments the defaults stay: path "/", PRIVATE category, add button shown and
        // management off.
        if (getArguments() != null) {
            mPath = getArguments().getString("defaultPath");
            isHomeView = getArguments().getBoolean("isHomeView");
            // getSerializable may return null or another type, so anything that is not a
            // OneOSFileType falls back to PRIVATE.
            Object obj = getArguments().getSerializable("mFileType");
            if (obj instanceof OneOSFileType) {
                mFileType = (OneOSFileType) obj;
            } else {
                mFileType = OneOSFileType.PRIVATE;
            }

            // At the root of share, external, USB, card or public storage, neither adding nor
            // managing files is offered. The comparison ignores case, so "SHARE/" also matches.
            if ("share/".equalsIgnoreCase(mPath) || "extdisk/".equalsIgnoreCase(mPath)
                    || "usbdisk/".equalsIgnoreCase(mPath) || "sdcard/".equalsIgnoreCase(mPath)
                    || "public/".equalsIgnoreCase(mPath)) {
                showAddView = false;
                showManageView = false;
            } else {
                showAddView = true;
                showManageView = true;
                // Inside card storage, management stays available but uploading and creating
                // folders do not.
                if (mFileType == OneOSFileType.SDCARD) {
                    showAddView = false;
                }
            }
        }
    }

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        view = inflater.inflate(R.layout.fragment_file_list, container, false);
        // mActivity must be set before initView, because the popups, dialogs and adapters are
        // built with it.
        mActivity = (BaseActivity) getActivity();
        mUserSettings = LoginManage.getInstance().getUserSettings();
        // The safe box view hides the search icon in the hosting activity's title bar.
        if (mFileType == OneOSFileType.SAFEBOX) {
            mActivity.mTitleLayout.setSearchImgVisibility(View.GONE);
        }
        initView();
        return view;
    }

    @Override
    public void onResume() {
        super.onResume();
        // Settings are read again on every resume, so a sort order changed on another screen
        // applies here too.
        iniConfigs();

        // Only an empty list triggers a load, so returning to the fragment keeps the pages already
        // loaded.
        if (mFileList.isEmpty()) {
            getFileList(0, mPath);
        }
    }

    @Override
    public void onPause() {
        super.onPause();
        Log.d(TAG, "onPause");
        // Leaving the screen drops select mode, clears the selection and dismisses both
        // select-mode popups.
        exitSelectMode();
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, @Nullable Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // A copy or move done in SelectDirActivity changes what this folder holds.
        if (requestCode == 1219 && resultCode == Activity.RESULT_OK) {
            // Offset 0 replaces the whole list, so files moved out of this folder disappear from
            // it.
            getFileList(0, mPath);
        }
    }

    @Override
    public void onClick(View v) {
        // Taps that ClickUtils does not accept are ignored before any dialog opens or the layout
        // changes.
        if (!ClickUtils.isNormalClick()) return;
        if (v.getId() == R.id.iv_add) {
            showAddDialog();
        } else if (v.getId() == R.id.tv_sort || v.getId() == R.id.img_sort) {
            showFileSortDialog();
        } else if (v.getId() == R.id.iv_view_type) {
            updateLayoutManager();
        }
    }

    @Override
    public boolean onBackPressed() {
        Log.d(TAG, "onBackPressed: " + mListAdapter.isSelectMode);
        // Back first leaves select mode and consumes the event. Only outside select mode is the
        // press handed to BackHandlerHelper.
        if (mListAdapter.isSelectMode || mGridAdapter.isSelectMode) {
            exitSelectMode();
            return true;
        }
        return BackHandlerHelper.handleBackPress(this);
    }

    /**
     * Needs mActivity and view set beforehand. Builds the tabs, popups, refresh handlers and
     * buttons, and then the adapters, whose setup reads modeIv.
     */
    private void initView() {
        initTabLayout();
        mSortLayout = $(view, R.id.layout_sort);
        fileManageDialog = new FileManagePW<OneOSFile>(mActivity);
        fileManageDialog.setOnOperateListener(mFileManageListener);
        refreshLayout = $(view,R.id.refresh_layout);
        // Pull-to-refresh reloads from offset 0, which clears the list on success.
        refreshLayout.setOnRefreshListener(f -> {
            getFileList(0, mPath);
        });
        // Load-more asks for the page after the server's last offset. When there is nothing more,
        // the footer is closed here, because no request is made whose doFinally would close it.
        refreshLayout.setOnLoadMoreListener(f -> {
           if (hasMore) {
               getFileList(mOffset + count, mPath);
           } else {
               f.finishLoadMore();
           }
        });
        selectModePopup = new SelectModePopup(mActivity);
        selectModePopup.setOnSelectListener(new SelectModePopup.OnSelectListener() {
            @Override
            public void onSelect(boolean isSelectAll) {
                doSelectAll(isSelectAll);
            }
            @Override
            public void onCancel() {
                exitSelectMode();
            }
        });

        addIv = $(view, R.id.iv_add);
        // Follows onCreate's flag; exitSelectMode shows the button again only when the flag is
        // set.
        addIv.setVisibility(showAddView ? View.VISIBLE : View.GONE);
        addIv.setOnClickListener(this);
        sortIv = $(view, R.id.img_sort);
        sortIv.setOnClickListener(this);
        sortTv = $(view, R.id.tv_sort);
        sortTv.setOnClickListener(this);
        modeIv = $(view, R.id.iv_view_type);
        modeIv.setOnClickListener(this);

        // Comes last because initAdapter ends in initViewLayout, which sets the icon on modeIv.
        initAdapter();
    }

    /**
     * Fills the type filter with tab 0 only on the first resume. Later tab changes set it through
     * updateFileType, so a resume keeps the chosen tab's filter.
     */
    private void iniConfigs() {
        if (EmptyUtils.isEmpty(mFileTypeList)) {
            initTabDatas(0);
        }

        mUserSettings = LoginManage.getInstance().getUserSettings();
        if (mUserSettings != null) {
            // Maps the stored integer back to an order; updateSortView then refreshes the label
            // and the arrow.
            mFileOrderType = FileOrderType.getType(mUserSettings.getFileOrderType());
        }
        updateSortView();
    }

    /**
     * Category and storage-root views hide the tab bar, DOC gets six document tabs and every other
     * view gets five media tabs. Tab order must match the position cases in initTabDatas; for
     * example, DOC tab 1 is PDF and maps to ["pdf"].
     */
    private void initTabLayout() {
        tabLayout = $(view, R.id.tab_layout);
        if (mFileType == OneOSFileType.PICTURE || mFileType == OneOSFileType.VIDEO
                || mFileType == OneOSFileType.AUDIO || mFileType == OneOSFileType.EXFAT
                || mFileType == OneOSFileType.SDCARD || mFileType == OneOSFileType.USBDISK
                || mFileType == OneOSFileType.SHARE || mFileType == OneOSFileType.SAFEBOX) {
            tabLayout.setVisibility(View.GONE);
        }
        else if (mFileType == OneOSFileType.PUBLIC && mPath.equalsIgnoreCase("public/")) {
            tabLayout.setVisibility(View.GONE);
        } else if (mFileType == OneOSFileType.DOC) {
            tabLayout.addTab(tabLayout.newTab().setText(getString(R.string.file_type_all)));
            tabLayout.addTab(tabLayout.newTab().setText(getString(R.string.file_db_type_pdf)));
            tabLayout.addTab(tabLayout.newTab().setText(getString(R.string.file_db_type_doc)));
            tabLayout.addTab(tabLayout.newTab().setText(getString(R.string.file_db_type_xls)));
            tabLayout.addTab(tabLayout.newTab().setText(getString(R.string.file_db_type_ppt)));
            tabLayout.addTab(tabLayout.newTab().setText(getString(R.string.file_db_type_txt)));
        } else {
            tabLayout.addTab(tabLayout.newTab().setText(getString(R.string.file_type_all)));
            tabLayout.addTab(tabLayout.newTab().setText(getString(R.string.file_type_pic)));
            tabLayout.addTab(tabLayout.newTab().setText(getString(R.string.file_type_video)));
            tabLayout.addTab(tabLayout.newTab().setText(getString(R.string.file_type_music)));
            tabLayout.addTab(tabLayout.newTab().setText(getString(R.string.file_type_doc)));
        }

        // Selecting or reselecting a tab rebuilds the filter and reloads from offset 0.
        tabLayout.addOnTabSelectedListener(new TabLayout.OnTabSelectedListener() {
            @Override
            public void onTabSelected(TabLayout.Tab tab) {
                updateFileType(tab.getPosition());
            }
            @Override
            public void onTabUnselected(TabLayout.Tab tab) {
            }
            @Override
            public void onTabReselected(TabLayout.Tab tab) {
                updateFileType(tab.getPosition());
            }
        });
    }

    /**
     * Both adapters wrap the same file list and selection, so switching between list and grid
     * keeps the content and the picks without copying.
     */
    private void initAdapter() {
        recyclerView = $(view, R.id.recycler_view);
        mListAdapter = new OneOSFileListAdapter(mActivity, mFileList, mSelectedList);
        mListAdapter.setOnItemLongClickListener(this);
        mListAdapter.setOnItemClickListener(this);
        // The trailing icon on list rows starts selection at that row when management is on, and
        // otherwise opens directories like a row tap. Only the list adapter wires this icon.
        mListAdapter.addOnItemChildClickListener(R.id.img_end, new BaseQuickAdapter.OnItemChildClickListener<OneOSFile>() {
            @Override
            public void onItemClick(BaseQuickAdapter<OneOSFile, ?> adapter, @NonNull View view, int position) {
                if (showManageView) {
                    intoSelectMode();
                    doSelect(position);
                } else {
                    // directories, enter next dir
                    if (mFileList.get(position).isDirectory()) {
                        Intent intent = new Intent(mActivity, FileListActivity.class);
                        intent.putExtra("path", mFileList.get(position).getPath());
                        intent.putExtra("name", mFileList.get(position).getName());
                        intent.putExtra("mFileType", mFileType);
                        mActivity.startActivity(intent);
                    }
                }
            }
        });
        mGridAdapter = new OneOSFileGridAdapter(mActivity, mFileList, mSelectedList);
        mGridAdapter.setOnItemLongClickListener(this);
        mGridAdapter.setOnItemClickListener(this);

        mGridAdapter.setStateViewEnable(true);
        mGridAdapter.setStateViewLayout(mActivity, R.layout.layout_filelist_empty);
        // The share root shows its own empty message through one inflated view given to both
        // adapters. Other paths let each adapter inflate its own empty layout.
        if (mPath.equalsIgnoreCase( "share/")) {
            View emptyView = LayoutInflater.from(mActivity).inflate(R.layout.layout_filelist_empty, null);
            TextView tvEmpty = emptyView.findViewById(R.id.tv_empty);
            tvEmpty.setText(R.string.txt_empty_public);
            mListAdapter.setStateViewEnable(true);
            mListAdapter.setStateView(emptyView);
            mGridAdapter.setStateViewEnable(true);
            mGridAdapter.setStateView(emptyView);
        } else {
            mListAdapter.setStateViewEnable(true);
            mListAdapter.setStateViewLayout(mActivity, R.layout.layout_filelist_empty);
            mGridAdapter.setStateViewEnable(true);
            mGridAdapter.setStateViewLayout(mActivity, R.layout.layout_filelist_empty);
        }

        initViewLayout();
    }

    private void initViewLayout() {
        // With no user settings there is no viewer type to apply, so the hosting activity is
        // closed.
        if (mUserSettings == null) {
            mActivity.finish();
            return;
        }
        // Viewer type 1 is a three-column grid and type 0 a single-column list. The mode icon
        // shows the layout that a tap switches to.
        if (mUserSettings.getFileViewerType() == 1) {
            modeIv.setImageDrawable(getResources().getDrawable(R.drawable.icon_view_list));
            recyclerView.setLayoutManager(new QuickGridLayoutManager(mActivity, 3));
            mAdapter = mGridAdapter;
        } else if (mUserSettings.getFileViewerType() == 0) {
            modeIv.setImageDrawable(getResources().getDrawable(R.drawable.icon_view_grid));
            recyclerView.setLayoutManager(new QuickGridLayoutManager(mActivity, 1));
            mAdapter = mListAdapter;
        }
        recyclerView.setAdapter(mAdapter);
        mAdapter.notifyDataSetChanged();
    }

    /**
     * Swaps between the two viewer types, attaches the matching adapter, and saves the choice so
     * initViewLayout restores it next time.
     */
    private void updateLayoutManager() {
        if (mUserSettings.getFileViewerType() == 0) {
            mUserSettings.setFileViewerType(1);
            modeIv.setImageDrawable(getResources().getDrawable(R.drawable.icon_view_list));
            recyclerView.setLayoutManager(new QuickGridLayoutManager(mActivity, 3));
            mAdapter = mGridAdapter;
        } else if (mUserSettings.getFileViewerType() == 1) {
            mUserSettings.setFileViewerType(0);
            modeIv.setImageDrawable(getResources().getDrawable(R.drawable.icon_view_grid));
            recyclerView.setLayoutManager(new GridLayoutManager(mActivity, 1));
            mAdapter = mListAdapter;
        }

        recyclerView.setAdapter(mAdapter);
        mAdapter.notifyDataSetChanged();
        if (mUserSettings != null) {
            // Saved through UserSettingDao so the chosen layout survives beyond this screen.
            UserSettingDao.update(mUserSettings);
        }
    }

    /**
     * Hides the add button, shows the manage panel and the select popup, and switches both
     * adapters to select mode. Also adds bottom padding: 320 px on the home view and 400 px
     * otherwise.
     */
    private void intoSelectMode() {
        addIv.setVisibility(View.GONE);
        // Anchors the panel to this fragment's view, placed from the top at the view's height plus
        // 20 px.
        fileManageDialog.showAtLocation(view, Gravity.TOP, 0, view.getHeight() + 20);
        // Refreshed before any row is toggled, so the panel starts from the current selection.
        updateManagePanel();
        mListAdapter.setSelectMode(true);
        mGridAdapter.setSelectMode(true);

        selectModePopup.show(mActivity.getWindow().getDecorView());
        updateTitle(true);
        int bottomPadding = isHomeView ? 320 : 400;
        refreshLayout.getLayout().setPadding(refreshLayout.getLayout().getPaddingLeft(),
                refreshLayout.getLayout().getPaddingTop(),
                refreshLayout.getLayout().getPaddingRight(),
                bottomPadding);
    }

    /**
     * Reverses intoSelectMode and also clears the selection. Called on back, on cancel, in onPause
     * and after each dispatched manage action.
     */
    private void exitSelectMode() {
        if (showAddView) {
            addIv.setVisibility(View.VISIBLE);
        }
        fileManageDialog.dismiss();
        selectModePopup.dismiss();
        mSelectedList.clear();
        mListAdapter.setSelectMode(false);
        mGridAdapter.setSelectMode(false);
        mAdapter.notifyDataSetChanged();
        updateTitle(false);
        refreshLayout.getLayout().setPadding(refreshLayout.getLayout().getPaddingLeft(),
                refreshLayout.getLayout().getPaddingTop(),
                refreshLayout.getLayout().getPaddingRight(),
                0);
    }

    /**
     * Toggles the row at this position in the shared selection, then redraws it and refreshes the
     * count and the panel's actions, which depend on what is selected.
     */
    private void doSelect(int position) {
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
     * Select-all copies every loaded row, so rows on pages not yet fetched are not included;
     * deselect empties the selection.
     */
    private void doSelectAll(boolean isSelectAll) {
        if (isSelectAll) {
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

    /**
     * Shows the count as selected out of loaded rows; for example, 3 picks after one page reads as
     * 3 of 50.
     */
    private void updateTitle(boolean isInSelectMode) {
        if (selectModePopup != null) {
            selectModePopup.updateSelectCount(mFileList.size(), mSelectedList.size());
        }
    }

    /**
     * The panel works out which actions to offer from the category and the current selection.
     */
    private void updateManagePanel() {
        fileManageDialog.updatePanelItems(mFileType, mSelectedList);
    }

    /**
     * Builds one page request and sends it to either the folder listing or the type database. On
     * success it stores the path, offset and hasMore, replaces the list when offset is 0 and
     * appends otherwise.
     */
    private void getFileList(int offset, String path) {
        Map<String, Object> map = new HashMap<>();
        map.put("path", path);
        map.put("offset", offset);
        map.put("count", count);
        map.put("order", mFileOrderType.toString().toLowerCase());
        // A copy is both sent and kept, so a later tab change that rebuilds mFileTypeList can be
        // detected when this reply arrives.
        ArrayList<String> typeList = new ArrayList<>(mFileTypeList);
        map.put("type", typeList);
        // Dereferences mUserSettings, so settings must already be loaded before any request.
        map.put("show_hidden", mUserSettings.isShowHiddenFile() ? 1 : 0);

        DeviceAPI deviceAPI = RetrofitManager.getDeviceRetrofit(DeviceAPI.class);
        Single<BaseResponse<OneOSFileRespData>> listFileOrDb;
        // Only the first tab of a folder view lists the folder at path. Any other tab, or a
        // category view, queries the database with area PUBLIC; for example, PRIVATE on tab 2
        // sends type ["video"] to listDb.
        if (tabPosition == 0 && mFileType != OneOSFileType.DOC && mFileType != OneOSFileType.PICTURE
                && mFileType != OneOSFileType.VIDEO && mFileType != OneOSFileType.AUDIO) {
            listFileOrDb = deviceAPI.listFile(map);
        } else {
            map.put("area", "PUBLIC");
            listFileOrDb = deviceAPI.listDb(map);
        }

        compositeDisposable.add(listFileOrDb
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .doFinally(() -> {
                    // doFinally runs after success and after error, so the refresh header and the
                    // load-more footer stop in both cases.
                    refreshLayout.finishRefresh();
                    refreshLayout.finishLoadMore();
                })
                .subscribe( response -> {
                     // A reply for a type filter that is no longer selected is ignored.
                     if (!typeList.equals(mFileTypeList)) return;
                     if (response.getCode() == 0) {
                         // The path is stored only once the server has accepted it.
                         mPath = path;
                         mOffset = response.data.getOffset();
                         hasMore = response.data.isHasMore();

                         // Offset 0 is a fresh load and replaces the list; any other offset
                         // appends. For example, a load-more with offset 50 adds its rows after
                         // the first 50.
                         if (offset == 0) {
                             mFileList.clear();
                         }

                         mFileList.addAll(response.data.getList());

                         // At the public root every loaded row, including earlier pages, is marked
                         // as not selectable.
                         if (mPath.equalsIgnoreCase("public/")) {
                             for (OneOSFile oneOSFile : mFileList) {
                                 oneOSFile.setSelectEnable(false);
                             }
                         }

                         // Only the attached adapter is notified.
                         mAdapter.notifyDataSetChanged();
                     } else {
                         // Server error codes are turned into a message that includes the server's
                         // own text.
                         ToastHelper.showToast(HttpErrorNo.getErrorMsg(response.getCode(), response.getMsg()));
                     }
                },
                e -> {
                    // Transport and parsing failures also show a toast; the list keeps its
                    // previous contents.
                    if (e != null) {
                        ToastHelper.showToast(HttpErrorNo.getErrorMsg(e));
                    }
                }));
    }

    private void getDriveList() {
        showManageView = false;
        DeviceAPI deviceAPI = RetrofitManager.getDeviceRetrofit(DeviceAPI.class);
        compositeDisposable.add(deviceAPI.getDriveList()
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .doFinally(() -> {
                    refreshLayout.finishRefresh();
                    refreshLayout.finishLoadMore();
                    mAdapter.notifyDataSetChanged();
                })
                .subscribe(response -> {
                    if (response.getCode() == 0) {
                        mDriveList.clear();
                        mDriveList.addAll(response.data);

                        LoginManage.getInstance().setDriveList(mDriveList);

                        mFileList.clear();
                        for (DriveInfo driveInfo : mDriveList) {
                            OneOSFile oneOSFile = new OneOSFile();
                            oneOSFile.setName(driveInfo.getName());
                            oneOSFile.setPath(driveInfo.getPath());
                            String path = "public/";
                            oneOSFile.setDir(path);
                            oneOSFile.setType("dir");
                            oneOSFile.setSelectEnable(false);
                            mFileList.add(oneOSFile);
                        }
                    } else {
                        ToastHelper.showToast(HttpErrorNo.getErrorMsg(response.getCode(), response.getMsg()));
                    }
                }, e -> {
                    Log.d(TAG, "getDriveList: " + HttpErrorNo.getErrorMsg(e));
                }));
    }

    /**
     * Offers the upload categories and new folder; the user's choice arrives at
     * mOnItemClickListener.
     */
    private void showAddDialog() {
        if (mActivity == null) return;
        ActionFileTypeDialog actionFileTypeDialog = new ActionFileTypeDialog(mActivity);
        actionFileTypeDialog.setOnItemClickListener(mOnItemClickListener);
        actionFileTypeDialog.show();
    }

    /**
     * Maps an upload choice to the local picker type. New folder goes to FileMkdirManager instead
     * of the upload screen.
     */
    private final ActionFileTypeDialog.OnActionListener mOnItemClickListener = new ActionFileTypeDialog.OnActionListener() {
        @Override
        public void onClick(ActionMenu actionMenu) {
            // Any choice not handled in the switch uploads as PRIVATE.
            LocalFileType fileType = LocalFileType.PRIVATE;
            switch (actionMenu) {
                case UPLOAD_PIC:
                    fileType = LocalFileType.PICTURE;
                    break;
                case UPLOAD_VIDEO:
                    fileType = LocalFileType.VIDEO;
                    break;
                case UPLOAD_DOC:
                    fileType = LocalFileType.DOC;
                    break;
                case UPLOAD_AUDIO:
                    fileType = LocalFileType.AUDIO;
                    break;
                case UPLOAD_OTHER:
                    fileType = LocalFileType.PRIVATE;
                    break;
                case MKDIR:
                    showNewFolder();
                    return;
            }

            // At the USB root, uploads target "/" instead of the current path; this check is
            // case-sensitive.
            if (!mPath.equals("usbdisk/")) {
                mActivity.gotoUploadActivity(fileType, mPath);
            } else {
                mActivity.gotoUploadActivity(fileType, "/");
            }
        }
    };

    /**
     * Creates the folder under the current path; mOnManageCallback reloads the list on success.
     */
    private void showNewFolder() {
        FileMkdirManager manager = new FileMkdirManager(mActivity, mOnManageCallback);
        manager.manage(mPath);
    }

    /**
     * Choosing the current order only closes the dialog. A new order reloads from offset 0,
     * updates the label and the arrow, and saves the order as its stored integer.
     */
    private void showFileSortDialog() {
        FileSortDialog fileSortDialog = new FileSortDialog(mActivity);
        fileSortDialog.setOnDismissListener(() -> {
        });
        fileSortDialog.setOnItemClickListener((FileOrderType orderType) -> {
            if (mFileOrderType != orderType) {
                mFileOrderType = orderType;
                getFileList(0, mPath);
                updateSortView();
                mUserSettings.setFileOrderType(FileOrderType.getTypeInter(mFileOrderType));
                UserSettingDao.update(mUserSettings);
            }
            fileSortDialog.dismiss();
        });
        fileSortDialog.setFileOrderType(mFileOrderType);
        fileSortDialog.show();
    }

    /**
     * The label shows the sort field and the arrow the direction. Modification-time and
     * creation-time orders share the same label, so the bar shows them identically.
     */
    private void updateSortView() {
        if (mFileOrderType == FileOrderType.MD_TIME_DESC || mFileOrderType == FileOrderType.MD_TIME_ASC) {
            sortTv.setText(R.string.file_sort_time);
        } else if (mFileOrderType == FileOrderType.NAME_DESC || mFileOrderType == FileOrderType.NAME_ASC) {
            sortTv.setText(R.string.file_sort_name);
        } else if (mFileOrderType == FileOrderType.SIZE_DESC || mFileOrderType == FileOrderType.SIZE_ASC) {
            sortTv.setText(R.string.file_sort_size);
        } else if (mFileOrderType == FileOrderType.CT_TIME_DESC || mFileOrderType == FileOrderType.CT_TIME_ASC) {
            sortTv.setText(R.string.file_sort_time);
        }

        if (mFileOrderType == FileOrderType.MD_TIME_DESC || mFileOrderType == FileOrderType.NAME_DESC
                || mFileOrderType == FileOrderType.SIZE_DESC || mFileOrderType == FileOrderType.CT_TIME_DESC) {
            sortIv.setImageResource(R.drawable.icon_sort_desc); // desc
        } else {
            sortIv.setImageResource(R.drawable.icon_sort_asc); // asc
        }
    }

    /**
     * Rebuilds the type filter for the category and tab. Category views ignore the position, and a
     * position with no matching case leaves the filter empty.
     */
    private void initTabDatas(int position) {
        mFileTypeList.clear();
        if (mFileType == OneOSFileType.VIDEO) {
            mFileTypeList.add("video");
        } else if (mFileType == OneOSFileType.PICTURE) {
            mFileTypeList.add("pic");
        } else if (mFileType == OneOSFileType.AUDIO) {
            mFileTypeList.add("audio");
        } else if (mFileType == OneOSFileType.DOC) {
            if (position == 0) {
                mFileTypeList.add("doc");
                mFileTypeList.add("txt");
                mFileTypeList.add("pdf");
                mFileTypeList.add("xls");
                mFileTypeList.add("ppt");
            } else if (position == 1) {
                mFileTypeList.add("pdf");
            } else if (position == 2) {
                mFileTypeList.add("doc");
            } else if (position == 3) {
                mFileTypeList.add("xls");
            } else if (position == 4) {
                mFileTypeList.add("ppt");
            } else if (position == 5) {
                mFileTypeList.add("txt");
            }
        } else {
            if (position == 0) {
                mFileTypeList.add("all");
            } else if (position == 1) {
                mFileTypeList.add("pic");
            } else if (position == 2) {
                mFileTypeList.add("video");
            } else if (position == 3) {
                mFileTypeList.add("audio");
            } else if (position == 4) {
                mFileTypeList.add("doc");
                mFileTypeList.add("txt");
                mFileTypeList.add("pdf");
                mFileTypeList.add("xls");
                mFileTypeList.add("ppt");
            }
        }
    }

    /**
     * On a tab change, remembers the tab, rebuilds the filter and reloads from offset 0. A reply
     * still pending for the previous filter is then dropped by the check in getFileList.
     */
    private void updateFileType(int position) {
        tabPosition = position;
        initTabDatas(position);
        getFileList(0, mPath);
    }

    @Override
    public void onClick(BaseQuickAdapter<OneOSFile, ?> adapter, @NonNull View view, int position) {
        // Select mode is read from the list adapter; both adapters are always switched together,
        // so this also holds for the grid.
        if (mListAdapter.isSelectMode) {
            doSelect(position);
        } else {
            // directories, enter next dir
            if (mFileList.get(position).isDirectory()) {
                Intent intent = new Intent(mActivity, FileListActivity.class);
                intent.putExtra("path", mFileList.get(position).getPath());
                intent.putExtra("name", mFileList.get(position).getName());
                intent.putExtra("mFileType", mFileType);
                mActivity.startActivity(intent);
            } else { // files, open file
                // FileUtils receives the full loaded list and the tapped position, together with
                // the category.
                FileUtils.openOneFile(mActivity, position, mFileList, mFileType);
            }
        }
    }

    @Override
    public boolean onLongClick(BaseQuickAdapter<OneOSFile, ?> adapter, @NonNull View view, int position) {
        // Long press enters select mode with the pressed row picked. Returning false when
        // management is off leaves the press unconsumed.
        if (showManageView) {
            intoSelectMode();
            doSelect(position);
            return true;
        }
        return false;
    }

    /**
     * Dispatches a panel action on the list the panel passes in; an empty list only shows a toast.
     * Every dispatched action ends select mode straight away, before the manager or the next
     * screen finishes.
     */
    private final OnFileManageListener mFileManageListener = new OnFileManageListener() {
        @Override
        public void onClick(View v, ArrayList<?> list, FileManageAction action) {
            if (EmptyUtils.isEmpty(list)) {
                ToastHelper.showToast(R.string.tip_select_file);
            } else {
                if (action == FileManageAction.DELETE) {
                    FileManageAction deleteAction;
                    // On exFAT, card and USB storage, delete uses DELETE_SHIFT in place of the
                    // plain delete.
                    if (mFileType == OneOSFileType.EXFAT || mFileType == OneOSFileType.SDCARD || mFileType == OneOSFileType.USBDISK) {
                        deleteAction = FileManageAction.DELETE_SHIFT;
                    } else {
                        deleteAction = action;
                    }
                    FileDeleteManager manager = new FileDeleteManager(mActivity, mOnManageCallback);
                    manager.manage(deleteAction, (ArrayList<OneOSFile>) list);
                } else if (action == FileManageAction.DOWNLOAD) {
                    // Download requires all-files access. Without it the storage permission dialog
                    // is shown and nothing is downloaded.
                    if (XXPermissions.isGranted(mActivity, Manifest.permission.MANAGE_EXTERNAL_STORAGE)) {
                        FileDownloadManager manager = new FileDownloadManager(mActivity, mOnManageCallback);
                        manager.manage((ArrayList<OneOSFile>) list);
                    } else {
                        PermissionUtils.showStoragePermissionRequestDialog(mActivity);
                    }
                } else if (action == FileManageAction.RENAME){
                    FileRenameManager manager = new FileRenameManager(mActivity, mOnManageCallback);
                    // Rename and attributes act on the first selected file only.
                    manager.manage((OneOSFile)list.get(0));
                } else if (action == FileManageAction.COPY || action == FileManageAction.MOVE || action == FileManageAction.MOVE_FROM_SAFEBOX) {
                    Intent intent = new Intent(mActivity, SelectDirActivity.class);
                    // The selection is copied before posting, so clearing it afterwards does not
                    // empty what was posted. The sticky event lets SelectDirActivity read it after
                    // it starts.
                    ArrayList<OneOSFile> selectMsg = new ArrayList<>((ArrayList<OneOSFile>)list);
                    EventBus.getDefault().postSticky(new EventFileMsg(0, selectMsg));
                    intent.putExtra("action", action);
                    intent.putExtra("curpath", mPath);
                    intent.putExtra("fileType", mFileType);
                    // The result returns to onActivityResult, which reloads the folder on
                    // RESULT_OK.
                    startActivityForResult(intent, 1219);
                } else if (action == FileManageAction.ATTR) {
                    FileAttrManager manager = new FileAttrManager(mActivity, mOnManageCallback);
                    manager.manage((OneOSFile) list.get(0));
                } else if (action == FileManageAction.MOVE_TO_SAFEBOX) {
                    ArrayList<OneOSFile> selectMsg = new ArrayList<>((ArrayList<OneOSFile>)list);
                    // Moving into the safe box first asks the device for the safe box state.
                    getSafeBoxStatus(selectMsg);
                }
                exitSelectMode();
            }
        }

        @Override
        public void onDismiss() {

        }
    };

    /**
     * Shared by every manager. Success reloads the first page, except after a download, which
     * leaves the listing as it is; failure shows the manager's message as a toast.
     */
    private OnManageCallback mOnManageCallback = new OnManageCallback() {
        @Override
        public void onComplete(FileManageAction action, boolean hasSuccess, String msg) {
            if (hasSuccess) {
                if (action == FileManageAction.DOWNLOAD) return;
                getFileList(0, mPath);
            } else {
                Log.d(TAG, "onComplete: msg is " + msg);
                ToastHelper.showToast(msg);
            }
        }
    };

    /**
     * Fetches the safe box info and opens SelectDirActivity for MOVE_TO_SAFEBOX only when its
     * state is 0; any other state does nothing. Server error codes and request failures show a
     * toast.
     */
    private void getSafeBoxStatus(ArrayList<OneOSFile> selectMsg) {
        // Without device info, no request is made.
        if (LoginManage.getInstance().getDeviceInfo() == null) return;
        DeviceAPI deviceAPI = RetrofitManager.getDeviceRetrofit(DeviceAPI.class);
        compositeDisposable.add(deviceAPI.getSafeBoxInfo()
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(response -> {
                    if (response.getCode() == 0) {
                        SafeBoxInfo safeBox = response.getData();
                        if (safeBox != null) {
                            if (safeBox.getState() == 0) {
                                Intent intent = new Intent(mActivity, SelectDirActivity.class);
                                // Copied again for the sticky event, as in the copy and move path.
                                ArrayList<OneOSFile> selectMsg1 = new ArrayList<>(selectMsg);
                                EventBus.getDefault().postSticky(new EventFileMsg(0, selectMsg1));
                                intent.putExtra("action", FileManageAction.MOVE_TO_SAFEBOX);
                                intent.putExtra("curpath", mPath);
                                startActivityForResult(intent, 1219);
                            }
                        } else {
                            Log.d(TAG, "getSafeBoxStatus: safebox info is null");
                        }
                    } else {
                        ToastHelper.showToast(HttpErrorNo.getErrorMsg(response.getCode(),response.getMsg()));
                    }
                }, err -> {
                    Log.e(TAG, "getSafeBoxStatus: " + err.getMessage());
                    ToastHelper.showToast(HttpErrorNo.getErrorMsg(err));
                }));
    }
}
