/*
 * Shows the device's photos and videos in a grid grouped under day or month headers, loaded page
 * by page from the device list API. getFileList fetches a page using the type, order and area that
 * iniConfigs derives from the user settings. notifyRefreshComplete then folds each new page into
 * both the day list and the month list, so switching views only swaps which list the single
 * adapter shows. Pinch gestures and saved settings both go through switchView, which also rebuilds
 * the grid layout. A long press or the select button enters a selection mode that keeps the file
 * selection and the per-header selections in step, and the action panel runs file operations that
 * reload the list on success.
 */
package com.valmevan.lestorage.ui.file.pic;

import android.Manifest;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.ScaleGestureDetector;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.ImageView;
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
import com.valmevan.lestorage.model.adapter.GridPhotoAdapter;
import com.valmevan.lestorage.model.device.api.DeviceAPI;
import com.valmevan.lestorage.model.device.bean.ActionMenu;
import com.valmevan.lestorage.model.device.bean.EventFileMsg;
import com.valmevan.lestorage.model.device.bean.FileManageAction;
import com.valmevan.lestorage.model.device.bean.FileOrderType;
import com.valmevan.lestorage.model.device.bean.GridPhotoSection;
import com.valmevan.lestorage.model.device.bean.OneOSFile;
import com.valmevan.lestorage.model.device.bean.OneOSFileRespData;
import com.valmevan.lestorage.model.device.bean.OneOSFileType;
import com.valmevan.lestorage.model.device.bean.SafeBoxInfo;
import com.valmevan.lestorage.model.device.bean.SectionHeader;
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
import com.valmevan.lestorage.ui.file.FileListActivity;
import com.valmevan.lestorage.ui.file.SelectDirActivity;
import com.valmevan.lestorage.utils.BackHandlerHelper;
import com.valmevan.lestorage.utils.ClickUtils;
import com.valmevan.lestorage.utils.EmptyUtils;
import com.valmevan.lestorage.utils.FileUtils;
import com.valmevan.lestorage.utils.PermissionUtils;
import com.valmevan.lestorage.utils.ScreenUtils;
import com.valmevan.lestorage.utils.Utils;
import com.valmevan.lestorage.widget.DragTouchListener;
import com.valmevan.lestorage.widget.FileManagePW;
import com.valmevan.lestorage.widget.SelectModePopup;
import com.valmevan.lestorage.widget.SpacesItemDecoration;
import com.valmevan.lestorage.widget.dialog.ActionFileTypeDialog;
import com.valmevan.lestorage.widget.dialog.FilterPicDialog;
import com.valmevan.lestorage.widget.toast.ToastHelper;
import com.hjq.permissions.XXPermissions;
import com.scwang.smart.refresh.layout.api.RefreshLayout;

import io.reactivex.rxjava3.android.schedulers.AndroidSchedulers;
import io.reactivex.rxjava3.core.Single;
import io.reactivex.rxjava3.schedulers.Schedulers;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

import org.greenrobot.eventbus.EventBus;

/**
 * The fragment is itself the click, back-press and adapter item (tap and long press) handler, and
 * one adapter, mGridAdapter, backs every view type.
 */
public class PicFragment extends BaseFragment implements View.OnClickListener , BackHandlerHelper.FragmentBackHandler,
        BaseQuickAdapter.OnItemLongClickListener<GridPhotoSection>, BaseQuickAdapter.OnItemClickListener<GridPhotoSection> {

    private static final String TAG = "PicFragment";
    private View view;
    private RecyclerView recyclerView;
    private RefreshLayout refreshLayout;
    private TabLayout tabLayout;
    private TextView selectTv;
    private ImageView addIv;
    private FileManagePW fileManageDialog;
    private SelectModePopup selectModePopup;

    private GridPhotoAdapter mGridAdapter;
    private GridPhotoAdapter mMonthAdapter;

    /**
     * Every file loaded so far across pages, in server order; it supplies the indices used to open
     * files, the select-all contents and the total shown in the select popup.
     */
    private ArrayList<OneOSFile> mFileList = new ArrayList<>();
    /**
     * Holds only the most recent page until notifyRefreshComplete groups it into the section lists
     * and clears it.
     */
    private ArrayList<OneOSFile> mAddList = new ArrayList<>();
    /**
     * Files currently selected; doSelect, doHeaderAll, doSelectAll and selectRangeChange keep it
     * matched with each header's mSelectedFileList.
     */
    private ArrayList<OneOSFile> mSelectedList = new ArrayList<>();
    /**
     * Flat adapter rows for the day view, with each header row followed by file rows;
     * mMonthPhotoList plays the same role for months.
     */
    private ArrayList<GridPhotoSection> mDayPhotoList = new ArrayList<>();
    private ArrayList<GridPhotoSection> mMonthPhotoList = new ArrayList<>();
    /**
     * Maps group keys to the row index of their header in the matching photo list, filled as each
     * group first appears.
     */
    private ArrayList<SectionHeader> mDaySectionList = new ArrayList<>();
    private ArrayList<SectionHeader> mMonSectionList = new ArrayList<>();

    /**
     * Overwritten by iniConfigs on every resume when user settings exist, so the path from the
     * arguments only lasts until then.
     */
    private String mPath = "public/";
    private boolean hasMore = false;
    /**
     * Offset of the last page as reported by the server; the next page is requested at mOffset +
     * count.
     */
    private int mOffset = 0; // 偏移量
    /**
     * Page size sent as count and also used to step the load-more offset.
     */
    private int count = 50;  // 每页数据量
    private UserSettings mUserSettings;
    private String area = "PUBLIC";
    private FileOrderType mFileOrderType = FileOrderType.ST_TIME_DESC;
    private OneOSFileType mFileType = OneOSFileType.PUBLIC;
    private ArrayList<String> mFileTypeList = new ArrayList<>();
    private static final float SCALE_THRESHOLD_UP = 1.5f; // 放大缩小因子
    private static final float SCALE_THRESHOLD_DOWN = 0.7f; // 放大缩小因子
    /**
     * switchView and the pinch handler can also set 2, which, like 1, selects the month list and
     * an 8-column grid.
     */
    private int picViewType = 0; // 0,day  1, month
    private ScaleGestureDetector scaleGestureDetector;
    /**
     * Accumulated pinch scale within one gesture, clamped to 0.5–3.0 and reset to 1 when the
     * gesture ends.
     */
    private float scaleFactor = 1.0f; // 初始缩放比例
    /**
     * True between onScaleBegin and onScaleEnd; the RecyclerView touch listener reads it to block
     * scrolling during a pinch.
     */
    private boolean isScaling = false; // 添加一个标志位来跟踪缩放状态

    /**
     * onCreate reads these arguments back; the file type is stored as a Serializable.
     */
    public static PicFragment newInstance(String defaultPath, OneOSFileType fileType) {
        PicFragment fragment = new PicFragment();
        Bundle args = new Bundle();
        args.putString("defaultPath", defaultPath);
        args.putSerializable("mFileType", fileType);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (getArguments() != null) {
            mPath = getArguments().getString("defaultPath");
            Serializable serializable = getArguments().getSerializable("mFileType");
            // Falls back to PUBLIC when the stored value is absent or is not an OneOSFileType.
            if (serializable instanceof OneOSFileType)
                mFileType = (OneOSFileType) serializable;
            else
                mFileType = OneOSFileType.PUBLIC;
        }

    }

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        view = inflater.inflate(R.layout.fragment_pic_list, container, false);
        mActivity = (BaseActivity) getActivity();
        mUserSettings = LoginManage.getInstance().getUserSettings();
        Log.d(TAG, "onCreateView: mU" + mUserSettings.toString());
        initView();
        return view;
    }

    @Override
    public void onResume() {
        super.onResume();
        // Settings are reapplied on every resume so changes made elsewhere take effect, while the
        // first page is fetched only when nothing is loaded yet, which keeps the list intact when
        // returning from another screen.
        iniConfigs();
        if (mFileList.isEmpty())
            getFileList(0, mPath);
    }

    @Override
    public void onClick(View v) {
        if (!ClickUtils.isNormalClick())
            return;
        if (v.getId() == R.id.iv_add) {
            showAddDialog();
        } else if (v.getId() == R.id.tv_select) {
            intoSelectMode();
        } else if (v.getId() == R.id.iv_view_filter) {
            showFileSortDialog();
        }
    }

    @Override
    public boolean onBackPressed() {
        // Back first leaves selection mode and consumes the press; otherwise the press is passed
        // on through BackHandlerHelper.
        if (getAdapter().isSelectMode) {
            exitSelectMode();
            return true;
        } else
            return BackHandlerHelper.handleBackPress(this);
    }

    private void initView() {
        initTabLayout();

        // Actions chosen on this panel are routed to mFileManageListener.
        fileManageDialog = new FileManagePW(mActivity);
        fileManageDialog.setOnOperateListener(mFileManageListener);
        refreshLayout = $(view, R.id.refresh_layout);
        // Pull-to-refresh always reloads from offset 0, which clears every list and the selection
        // in getFileList.
        refreshLayout.setOnRefreshListener(refreshLayout -> getFileList(0, mPath));
        refreshLayout.setOnLoadMoreListener(refreshLayout -> {
            // Example: with mOffset 0 and count 50 the next request asks for offset 50; when
            // hasMore is false only the load-more spinner is stopped.
            if (hasMore)
                getFileList(mOffset + count, mPath);
            else
                refreshLayout.finishLoadMore();
        });
        // 全选、取消 面板初始化
        selectModePopup = new SelectModePopup(mActivity);
        selectModePopup.setOnSelectListener(new SelectModePopup.OnSelectListener() {
            @Override
            public void onCancel() {
                exitSelectMode();
            }

            @Override
            public void onSelect(boolean isSelectAll) {
                doSelectAll(isSelectAll);
            }
        });
        addIv = $(view, R.id.iv_add);
        addIv.setOnClickListener(this);
        selectTv = $(view, R.id.tv_select);
        selectTv.setOnClickListener(this);
        $(view, R.id.iv_view_filter).setOnClickListener(this);

        initAdapter();

        initGestureDetector();

    }

    /**
     * Derives the request parameters from mUserSettings: the media types sent as type, the time
     * order, and the area together with its root path, then applies the saved view type. A content
     * value other than all or video means pictures only, and an area value other than 2 means the
     * public area.
     */
    private void iniConfigs() {
        // Without settings, the defaults from the field initialisers stay in effect.
        if (mUserSettings == null)
            return;
        mFileTypeList.clear();

        if (mUserSettings.getPicShowContent().equalsIgnoreCase("all")) {
            mFileTypeList.add("pic");
            mFileTypeList.add("video");
        } else if (mUserSettings.getPicShowContent().equalsIgnoreCase("video")) {
            mFileTypeList.add("video");
        } else {
            mFileTypeList.add("pic");
        }
        if (mUserSettings.getPicOrderType() == 0)
            mFileOrderType = FileOrderType.ST_TIME_DESC;
        else
            mFileOrderType = FileOrderType.ST_TIME_ASC;
        if (mUserSettings.getPicArea() == 2) {
            area = "SHARE";
            mPath = "share/";
        } else {
            area = "PUBLIC";
            mPath = "public/";
        }
        // switchView does nothing when the saved type already equals picViewType.
        switchView(mUserSettings.getPicViewType());
    }

    private void initTabLayout() {
        //初始化tab
        tabLayout = $(view, R.id.tab_layout);
        // The tab strip is hidden on this screen.
        tabLayout.setVisibility(View.GONE);
        $(view, R.id.layout_sort, 0);
    }

    private void initAdapter() {
        recyclerView = $(view, R.id.recycler_view);
        // The adapter starts on the day list; switchView later hands it the month list through
        // submitList.
        mGridAdapter = new GridPhotoAdapter(mActivity, mDayPhotoList, mSelectedList);
        mGridAdapter.setOnItemLongClickListener(this);
        mGridAdapter.setOnItemClickListener(this);
        recyclerView.addItemDecoration(new SpacesItemDecoration(ScreenUtils.dpToPx(2), ScreenUtils.dpToPx(2)));

        // This 4-column manager matches day view 0; updateGridLayout replaces it whenever the view
        // type changes.
        GridLayoutManager gridLayoutManager = new QuickGridLayoutManager(mActivity, 4);
        gridLayoutManager.setSpanSizeLookup(new GridLayoutManager.SpanSizeLookup() {
            @Override
            public int getSpanSize(int position) {
                // With no files loaded, the single state view spans the whole row; otherwise
                // headers span the row and each file takes one cell.
                if (EmptyUtils.isEmpty(mFileList))
                    return gridLayoutManager.getSpanCount();
                GridPhotoSection item = mGridAdapter.getItem(position);
                return item != null && item.isHeader() ? gridLayoutManager.getSpanCount() : 1;
            }
        });
        recyclerView.setLayoutManager(gridLayoutManager);
        recyclerView.setAdapter(mGridAdapter);
        getAdapter().notifyDataSetChanged();

        // Drag selection reports ranges of adapter positions to selectRangeChange.
        DragTouchListener touchListener = new DragTouchListener();
        recyclerView.addOnItemTouchListener(touchListener);
        touchListener.setSelectListener(new DragTouchListener.onSelectListener() {
            @Override
            public void onSelectChange(int start, int end) {
                selectRangeChange(start, end);
            }
        });

        // The adapter shows layout_filelist_empty when it has no items.
        mGridAdapter.setStateViewEnable(true);
        mGridAdapter.setStateViewLayout(mActivity, R.layout.layout_filelist_empty);
    }

    private void initGestureDetector() {
        scaleGestureDetector = new ScaleGestureDetector(requireContext(), new ScaleGestureDetector.SimpleOnScaleGestureListener() {
            @Override
            public boolean onScaleBegin(ScaleGestureDetector detector) {
                isScaling = true; // 开始缩放时设置标志位
                recyclerView.stopScroll(); // 停止当前的滚动
                return super.onScaleBegin(detector);
            }

            @Override
            public boolean onScale(ScaleGestureDetector detector) {
                float lastScaleFactor = scaleFactor;
                // Multiplying by each step's factor gives the total scale of the gesture; for
                // example, steps of 1.2 and 1.3 give 1.56, which passes SCALE_THRESHOLD_UP.
                scaleFactor *= detector.getScaleFactor();
                scaleFactor = Math.max(0.5f, Math.min(scaleFactor, 3.0f)); // 限制缩放范围

                // The visual scale is applied only when this step moved the value by more than
                // 0.06 from its previous value, which skips redraws for tiny steps.
                if (lastScaleFactor - scaleFactor > 0.06f || lastScaleFactor - scaleFactor < -0.06f) {
                    recyclerView.setScaleX(scaleFactor);
                    recyclerView.setScaleY(scaleFactor);
                }

                return true; // 表示事件已被处理
            }

            @Override
            public void onScaleEnd(ScaleGestureDetector detector) {
                super.onScaleEnd(detector);
                isScaling = false; // 缩放结束时重置标志位

                // Spreading past 1.5 moves to a lower view type and pinching below 0.7 moves to a
                // higher one, clamped to 0..2, while values in between change nothing. Example: in
                // day view (0), a final scale of 0.6 requests type 1.
                if (scaleFactor > SCALE_THRESHOLD_UP) {
                    // scale up
                    int position = Math.max(picViewType - 1, 0);
                    switchView(position);
                } else if (scaleFactor < SCALE_THRESHOLD_DOWN) {
                    // scale down
                    int position = Math.min(picViewType + 1, 2);
                    switchView(position);
                }
                // 重置缩放因子，准备下一次捏合吧
                scaleFactor = 1.0f;
                // The visual scale is undone so the grid returns to normal size whether or not the
                // view switched.
                recyclerView.setScaleX(scaleFactor);
                recyclerView.setScaleY(scaleFactor);
            }
        });

        recyclerView.setOnTouchListener((v, event) -> {
            // Every touch goes to the detector first, so a pinch is recognised even while the list
            // is handling scrolling.
            scaleGestureDetector.onTouchEvent(event);

            if (isScaling) {
                // 如果正在缩放，拦截触摸事件，阻止滚动事件
                return true;
            } else {
                // 如果没有缩放，允许recyclerView自己处理滚动事件
                return false;
            }
        });
    }

    /**
     * Switches between the day presentation (0) and the month presentation (other values) while
     * trying to keep the scroll position. The anchor is the first fully visible row, or the first
     * partly visible row when none is fully visible, and it is taken before the layout manager is
     * replaced.
     */
    public void switchView(int viewType) {
        if (viewType == picViewType)
            return;

        int anchorPosition = 0;
        // 记录当前可见的第一个或指定的锚点项目的位置
        anchorPosition = ((GridLayoutManager)recyclerView.getLayoutManager()).findFirstCompletelyVisibleItemPosition();
        if (anchorPosition == -1) {
            anchorPosition = ((GridLayoutManager)recyclerView.getLayoutManager()).findFirstVisibleItemPosition();
        }

        picViewType = viewType;
        // Replacing the layout manager resets the span count and the scroll state, which is why
        // the anchor was captured first.
        updateGridLayout();

        // 提交待处理的数据
        getAdapter().submitList(getPhotoList());
        getAdapter().notifyDataSetChanged();

        // 恢复滚动位置
        int finalAnchorPosition = anchorPosition;
        // Scrolling is delayed 100 ms so it runs after the new layout pass. The anchor is a row
        // index from the old list, so it is only checked against the new item count and is not
        // mapped to the same file.
        new Handler(Looper.getMainLooper()).postDelayed(() -> {
            if (finalAnchorPosition != -1 && finalAnchorPosition < getAdapter().getItemCount()) {
                recyclerView.scrollToPosition(finalAnchorPosition);
            }
        }, 100);
    }

    private void updateGridLayout() {
        int spanCount;
        if (picViewType == 0 ) {
            spanCount = 4;
        } else {
            spanCount = 8;

        }

        // Day view uses 4 columns and every other type uses 8; the span lookup mirrors the one in
        // initAdapter so headers still fill a row.
        GridLayoutManager layoutManager = new GridLayoutManager(requireContext(), spanCount);
        layoutManager.setSpanSizeLookup(new GridLayoutManager.SpanSizeLookup() {
            @Override
            public int getSpanSize(int position) {
                if (EmptyUtils.isEmpty(mFileList))
                    return spanCount;
                GridPhotoSection item = mGridAdapter.getItem(position);
                return item != null && item.isHeader() ? spanCount : 1;
            }
        });
        recyclerView.setLayoutManager(layoutManager);
    }

    /**
     * Every branch returns mGridAdapter, so callers get the same adapter whatever the view type.
     */
    private GridPhotoAdapter getAdapter() {
        if (picViewType == 0)
            return mGridAdapter;
        else if (picViewType == 1) {
            return mGridAdapter;
        } else {
            return mGridAdapter;
        }
    }

    // 进入选择模式
    private void intoSelectMode() {
        // Hides the select button, shows the action panel and the select-all/cancel popup, and
        // switches the adapter to checkbox mode; the panel is given the current selection, which
        // may still be empty here.
        selectTv.setVisibility(View.GONE);
        fileManageDialog.showAtLocation(view, Gravity.TOP, 0, view.getHeight() + 20);
        fileManageDialog.updatePanelItems(mFileType, mSelectedList);

        // 更新布局
        mGridAdapter.setSelectMode(true);
        // 全选面板
        selectModePopup.show(mActivity.getWindow().getDecorView());
        updateTitle(true);
    }

    //退出选择
    private void exitSelectMode() {
        // Reverses each step of intoSelectMode and drops the global selection.
        selectTv.setVisibility(View.VISIBLE);
        fileManageDialog.dismiss();
        selectModePopup.dismiss();
        mSelectedList.clear();
        mGridAdapter.setSelectMode(false);
        getAdapter().notifyDataSetChanged();
        updateTitle(false);
    }

    //选择/取消选中状态
    private void doSelect(int position) {
        // Toggles one file row: the file is added to or removed from mSelectedList, the nearest
        // header above it is updated to match, and then the count and the action panel are
        // refreshed. Rows without a file return early.
        GridPhotoSection item = getAdapter().getItem(position);
        OneOSFile file = item.getOneOSFile();
        if (file == null)
            return;
        if (mSelectedList.contains(file)) {
            mSelectedList.remove(file);
            updateHeader(item, false);
        } else {
            mSelectedList.add(file);
            updateHeader(item, true);
        }
        getAdapter().notifyDataSetChanged();
        updateTitle(true);
        updateManagePanel();
    }

    // 全选
    private void doSelectAll(boolean isSelectAll) {
        // Clears the global selection and the selected set of every header in the current view's
        // list, then refills both from the full data when selecting all, so header states and
        // mSelectedList agree.
        mSelectedList.clear();
        for (GridPhotoSection item : getPhotoList()) {
            if (item.isHeader()) {
                item.mSelectedFileList.clear();
            }
        }
        if (isSelectAll) {
            mSelectedList.addAll(mFileList);
            for (GridPhotoSection item : getPhotoList()) {
                if (item.isHeader()) {
                    item.mSelectedFileList.addAll(item.mFileList);
                }
            }
        }
        getAdapter().notifyDataSetChanged();
        updateTitle(true);
        updateManagePanel();
    }

    //更新分组HeaderUI状态
    private void updateHeader(GridPhotoSection item, boolean doSelect) {
        // Finds a file's group by walking back from its row to the closest header, since file rows
        // follow their header. Example: in [header A, f1, f2, header B, f3], toggling f3 at index
        // 4 stops at index 3 and updates header B.
        OneOSFile file = item.getOneOSFile();
        int position = getPhotoList().indexOf(item);
        Log.d(TAG, "updateHeader: position is " + position);
        for (int i = position; i >= 0; i--) {
            GridPhotoSection photo = getPhotoList().get(i);
            if (photo.isHeader()) {
                if (doSelect)
                    photo.mSelectedFileList.add(file);
                else
                    photo.mSelectedFileList.remove(file);
                break;
            }
        }
    }

    // 全选header的全部项
    private void doHeaderAll(GridPhotoSection item, boolean doSelect) {
        // Removing the group's files before adding them back keeps mSelectedList free of
        // duplicates when some of them were already selected. Deselecting removes only the files
        // the header had recorded as selected.
        if (doSelect) {
            item.mSelectedFileList.clear();
            item.mSelectedFileList.addAll(item.mFileList);
            mSelectedList.removeAll(item.mFileList);
            mSelectedList.addAll(item.mFileList);
        } else {
            mSelectedList.removeAll(item.mSelectedFileList);
            item.mSelectedFileList.clear();
        }
        updateTitle(true);
        getAdapter().notifyDataSetChanged();
    }

    // 更新抬头显示 （*项）
    private void updateTitle(boolean selectMode) {
        // Reports the loaded total and the selected count to the popup; before initView creates
        // the popup, nothing happens.
        if (selectModePopup != null)
            selectModePopup.updateSelectCount(mFileList.size(), mSelectedList.size());
    }

    // 更新下方菜单栏显示
    private void updateManagePanel() {
        fileManageDialog.updatePanelItems(mFileType, mSelectedList);
    }

    /**
     * Day view 0 reads mDayPhotoList, and any other type reads mMonthPhotoList.
     */
    private ArrayList<GridPhotoSection> getPhotoList() {
        Log.d(TAG, "getPhotoList: picViewType=" + picViewType);
        if (picViewType == 0)
            return mDayPhotoList;
        else
            return mMonthPhotoList;

    }

    /**
     * 获取文件列表
     *
     * @param offset
     * @param path
     */
    private void getFileList(int offset, String path) {
        // Builds the listDb request from the path, the paging window, the lower-cased order, the
        // type list from iniConfigs and the area. Results are applied on the main thread.
        Map<String, Object> map = new HashMap<>();
        map.put("path", path);
        map.put("offset", offset);
        map.put("count", count);
        map.put("order", mFileOrderType.toString().toLowerCase());
        map.put("type", mFileTypeList);
        DeviceAPI fileListAPI = RetrofitManager.getDeviceRetrofit(DeviceAPI.class);
        map.put("area", area);

        Log.d(TAG, "getFileList: " + map.toString());

        Single<BaseResponse<OneOSFileRespData>> listSingle = fileListAPI.listDb(map);
        this.compositeDisposable.add(listSingle.subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .doFinally(() -> {
                    // Both the refresh and the load-more indicators are stopped whatever the
                    // outcome, since either gesture could have started this request.
                    refreshLayout.finishRefresh();
                    refreshLayout.finishLoadMore();
                }).subscribe(lOneOSFileRespDataBaseResponse -> {
                    if (lOneOSFileRespDataBaseResponse.getCode() == 0) {
                        // Path, offset and the more-flag change only on a successful response, so
                        // a failed request leaves paging where it was.
                        mPath = path;
                        mOffset = lOneOSFileRespDataBaseResponse.data.getOffset();
                        hasMore = lOneOSFileRespDataBaseResponse.data.isHasMore();
                        // A request at offset 0 is a fresh load, so every list is reset, including
                        // the current selection.
                        if (offset == 0) { //列表第一次加载
                            mAddList.clear();
                            mFileList.clear();
                            mSelectedList.clear();
                            mDaySectionList.clear();
                            mDayPhotoList.clear();
                            mMonSectionList.clear();
                            mMonthPhotoList.clear();
                        }
                        if (!EmptyUtils.isEmpty(lOneOSFileRespDataBaseResponse.data.getList())) {
                            // The new page is appended to the full list and also staged alone in
                            // mAddList for grouping; an empty page leaves both unchanged.
                            mFileList.addAll(lOneOSFileRespDataBaseResponse.data.getList());
                            mAddList.clear();
                            mAddList.addAll(lOneOSFileRespDataBaseResponse.data.getList());
                        }
                        notifyRefreshComplete(getAdapter().isSelectMode());
                    } else {
                        // On an error code, or on a thrown error below, the adapter is still
                        // notified and the message comes from HttpErrorNo.
                        notifyRefreshComplete(false);
                        ToastHelper.showToast(HttpErrorNo.getErrorMsg(lOneOSFileRespDataBaseResponse.getCode(), lOneOSFileRespDataBaseResponse.getMsg()));
                    }
                },
                throwable -> {
                    if (throwable != null) {
                        notifyRefreshComplete(false);
                        ToastHelper.showToast(HttpErrorNo.getErrorMsg(throwable));
                    }
                })
        );
    }

    private void showAddDialog() {
        if (mActivity == null) return;
        ActionFileTypeDialog fileTypeDialog = new ActionFileTypeDialog(mActivity);
        fileTypeDialog.setOnItemClickListener(mOnItemClickListener);
        fileTypeDialog.show();
    }

    private void showNewFolder() {
        // On success the shared callback reloads the list from offset 0.
        new FileMkdirManager(mActivity, mOnManageCallback).manage(mPath);
    }

    private void showFileSortDialog() {
        if (mActivity == null || mUserSettings == null)
            return;
        // When the dialog reports new settings, they are persisted and reapplied through
        // iniConfigs, which may switch the view, and then the list is reloaded from the first
        // page.
        FilterPicDialog typeSelectDialog = new FilterPicDialog(mActivity, mUserSettings, new FilterPicDialog.onItemOnClickListener() {
            @Override
            public void onUpdate(UserSettings data) {
                mUserSettings = data;
                UserSettingDao.update(mUserSettings);
                iniConfigs();
                getFileList(0, mPath);

            }
        });
        typeSelectDialog.showPopupBottom();

    }

    // 添加dialog监听
    private ActionFileTypeDialog.OnActionListener mOnItemClickListener = new ActionFileTypeDialog.OnActionListener() {
        @Override
        public void onClick(ActionMenu actionMenu) {
            // PRIVATE is the type for UPLOAD_OTHER and any item not listed, and MKDIR returns
            // without opening the upload screen.
            LocalFileType localFileType = LocalFileType.PRIVATE;

            switch (actionMenu) {
                case MKDIR: // 新建文件夹
                    showNewFolder();
                    return;
                case UPLOAD_PIC:
                    localFileType = LocalFileType.PICTURE;
                    break;
                case UPLOAD_VIDEO:
                    localFileType = LocalFileType.VIDEO;
                    break;
                case UPLOAD_DOC:
                    localFileType = LocalFileType.DOC;
                    break;
                case UPLOAD_AUDIO:
                    localFileType = LocalFileType.AUDIO;
                    break;
                case UPLOAD_OTHER:
                    localFileType = LocalFileType.PRIVATE;
                    break;
            }
            // The usbdisk root is passed to the upload screen as "/" instead of its list path.
            if (!mPath.equals("usbdisk/")) {
                mActivity.gotoUploadActivity(localFileType, mPath);
            } else
                mActivity.gotoUploadActivity(localFileType, "/");
        }
    };

    private OnFileManageListener mFileManageListener = new OnFileManageListener() {
        @Override
        public void onClick(View view, ArrayList<?> selection, FileManageAction action) {
            // Unless the selection is empty, every action ends by leaving select mode, which
            // clears mSelectedList, so work that continues later is given copies of the selection.
            if (EmptyUtils.isEmpty(selection)) {
                ToastHelper.showToast(R.string.tip_select_file);
                return;
            } else if (action == FileManageAction.DELETE) {
                new FileDeleteManager(mActivity, mOnManageCallback).manage(FileManageAction.DELETE, (ArrayList<OneOSFile>) selection);
            } else if (action == FileManageAction.DOWNLOAD) {
                // Downloads need MANAGE_EXTERNAL_STORAGE; without it only the permission dialog is
                // shown, and select mode is still exited.
                if (XXPermissions.isGranted(mActivity, Manifest.permission.MANAGE_EXTERNAL_STORAGE)) {
                    new FileDownloadManager(mActivity, mOnManageCallback).manage((ArrayList<OneOSFile>) selection);
                } else {
                    PermissionUtils.showStoragePermissionRequestDialog(mActivity);
                }
            } else if (action == FileManageAction.RENAME) {
                // Rename and attributes act on the first selected file only.
                new FileRenameManager(mActivity, mOnManageCallback).manage((OneOSFile) selection.get(0));
            } else if (action == FileManageAction.COPY || action == FileManageAction.MOVE) {
                // The files reach SelectDirActivity through a sticky EventBus event, while the
                // action and the current path travel as extras; request code 1219 identifies the
                // result to the activity.
                Intent intent = new Intent(mActivity, SelectDirActivity.class);
                ArrayList<OneOSFile> files = new ArrayList<OneOSFile>((ArrayList<OneOSFile>) selection);
                EventBus.getDefault().postSticky(new EventFileMsg(0, files));
                intent.putExtra("action", action);
                intent.putExtra("curpath", mPath);
                mActivity.startActivityForResult(intent, 1219);
            } else if (action == FileManageAction.ATTR) {
                new FileAttrManager(mActivity, mOnManageCallback).manage((OneOSFile) selection.get(0));
            } else if (action == FileManageAction.MOVE_TO_SAFEBOX) {
                ArrayList<OneOSFile> files = new ArrayList<OneOSFile>((ArrayList<OneOSFile>) selection);
                getSafeBoxStatus(files);
            }
            exitSelectMode();
        }

        @Override
        public void onDismiss() {
        }
    };

    private OnManageCallback mOnManageCallback = new OnManageCallback() {
        @Override
        public void onComplete(FileManageAction action, boolean result, String error) {
            // Any successful action except download reloads from offset 0, which rebuilds both
            // groupings; a failure shows the error text.
            if (result) {
                if (action == FileManageAction.DOWNLOAD) {
                    // 下载完成无需刷新列表
                } else {
                    getFileList(0, mPath);
                }
            } else {
                ToastHelper.showToast(error);
            }
        }
    };

    @Override
    public boolean onLongClick(BaseQuickAdapter<GridPhotoSection, ?> adapter, View view, int position) {
        // A long press on a header does nothing and returns false; on a file it enters select mode
        // and selects that file.
        if (getAdapter().getItem(position).isHeader())
            return false;
        intoSelectMode();
        doSelect(position);
        return true;
    }

    @Override
    public void onClick(@NonNull BaseQuickAdapter<GridPhotoSection, ?> adapter, @NonNull View view, int position) {
        GridPhotoSection item = getAdapter().getItem(position);
        if (getAdapter().isSelectMode) {
            // In select mode, tapping a header toggles its whole group by inverting the header
            // checkbox's current state, so a checked header deselects all its files.
            if (item.isHeader()) {
                CheckBox cbSelect = mActivity.$(view, R.id.cb_select);
                boolean isSelect = !cbSelect.isChecked();
                doHeaderAll(item, isSelect);
            } else
                doSelect(position);
        } else {
            // Outside select mode, the file's index in mFileList is looked up so that opening a
            // file can pass the whole loaded list with the tapped position; a row whose file is
            // not found returns.
            int index = mFileList.indexOf(item.getOneOSFile());
            if (index < 0)
                return;
            if (mFileList.get(index).isDirectory()) { // dir
                Intent intent = new Intent(mActivity, FileListActivity.class);
                intent.putExtra("path", mFileList.get(index).getPath());
                intent.putExtra("name", mFileList.get(index).getName());
                mActivity.startActivity(intent);
            } else {  //File
                FileUtils.openOneFile(mActivity, index, mFileList, mFileType);
            }
        }
    }

    /**
     * 刷新结束，将新加载的文件按天、按月分组
     *
     * @param isSelectMode
     */

    private void notifyRefreshComplete(boolean isSelectMode) {

        // Groups each staged file by day and month keys formatted from its time with the two
        // resource patterns. A new key appends a header row and records its row index, and an
        // existing key adds the file to that header's mFileList. The file row itself is always
        // appended at the end, so rows sit under their own header when files of one key arrive
        // together, as the time order requested in getFileList provides.
        String fmt = getResources().getString(R.string.fmt_time_line);
        String fmtMonth = getResources().getString(R.string.fmt_time_line_mouth);
        for (OneOSFile item : mAddList) {
            String dayKey = Utils.fmtTimeByZone(item.getStTime(), fmt);
            String monthKey = Utils.fmtTimeByZone(item.getStTime(), fmtMonth);
            if (mFileType == OneOSFileType.PICTURE) {
                dayKey = Utils.fmtTimeByZone(item.getStTime(), fmt);
                monthKey = Utils.fmtTimeByZone(item.getStTime(), fmtMonth);
            }
            SectionHeader sectionHeader = new SectionHeader(dayKey);
            // indexOf finds an existing group by comparing a new SectionHeader with the stored
            // ones using SectionHeader's equality.
            int index = mDaySectionList.indexOf(sectionHeader);
            if (index == -1) {
                GridPhotoSection headerSection = new GridPhotoSection(dayKey);
                headerSection.mFileList.add(item);
                mDayPhotoList.add(headerSection);
                sectionHeader.setStartIndex(mDayPhotoList.size() - 1);
                mDaySectionList.add(sectionHeader);
            } else {
                int headerPosition = mDaySectionList.get(index).getStartIndex();
                mDayPhotoList.get(headerPosition).mFileList.add(item);
            }
            mDayPhotoList.add(new GridPhotoSection(item)); // 补充正文
            //设置月份
            sectionHeader = new SectionHeader(monthKey);
            index = mMonSectionList.indexOf(sectionHeader);
            if (index == -1) {
                GridPhotoSection headerSection = new GridPhotoSection(monthKey);
                headerSection.mFileList.add(item);
                mMonthPhotoList.add(headerSection);
                sectionHeader.setStartIndex(mMonthPhotoList.size() - 1);
                mMonSectionList.add(sectionHeader);
            } else {
                int headerPosition = mMonSectionList.get(index).getStartIndex();
                mMonthPhotoList.get(headerPosition).mFileList.add(item);
            }
            mMonthPhotoList.add(new GridPhotoSection(item)); // 补充正文
        }
        // Clearing the staged page keeps the same files from being grouped twice on the next call.
        mAddList.clear();
        getAdapter().notifyDataSetChanged();

    }

    /**********************  选择相关逻辑，支持滑动选择 ************************/
    // 滑动选择选中范围
    private void selectRangeChange(int start, int end) {
        // Ignores ranges that start before the list or end past it. Each file row in the inclusive
        // range is toggled rather than set, so dragging over selected files deselects them; for
        // example, start 2 and end 4 toggles rows 2 to 4, skipping headers.
        if (start < 0 || end >= getPhotoList().size())
            return;
        for (; start <= end; start++) {
            GridPhotoSection item = getPhotoList().get(start);
            if (item.isHeader())
                continue;
            if (mSelectedList.contains(item.getOneOSFile())) {
                mSelectedList.remove(item.getOneOSFile());
                updateHeader(item, false);

            } else {
                mSelectedList.add(item.getOneOSFile());
                updateHeader(item, true);
            }
        }
        updateTitle(true);
        getAdapter().notifyDataSetChanged();
    }

    /**
     * 获取保险箱状态，状态正常时选择移入的目录
     */
    private void getSafeBoxStatus(ArrayList<OneOSFile> files) {
        // Does nothing without device info. Only a safebox state of 0 opens the directory picker,
        // using the same sticky event and request code 1219 as copy and move; any other state has
        // no visible effect.
        if (LoginManage.getInstance().getDeviceInfo() == null)
            return;
        DeviceAPI deviceAPI = RetrofitManager.getDeviceRetrofit(DeviceAPI.class);
        compositeDisposable.add(deviceAPI.getSafeBoxInfo()
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(respInfo -> {
                            if (respInfo.getCode() == 0) {
                                SafeBoxInfo safeBoxInfo = respInfo.getData();
                                if (safeBoxInfo != null) {
                                    if (safeBoxInfo.getState() == 0) {
                                        Intent intent = new Intent(mActivity, SelectDirActivity.class);
                                        // A further copy is posted, so the picker's list is
                                        // separate from the list passed in.
                                        ArrayList<OneOSFile> fs = new ArrayList<>(files);
                                        EventBus.getDefault().postSticky(new EventFileMsg(0, fs));
                                        intent.putExtra("action", FileManageAction.MOVE_TO_SAFEBOX);
                                        intent.putExtra("curpath", mPath);
                                        mActivity.startActivityForResult(intent, 1219);
                                    }
                                } else
                                    Log.d(TAG, "getSafeBoxStatus: safebox info is null");
                            } else {
                                ToastHelper.showToast(HttpErrorNo.getErrorMsg(respInfo.getCode(), respInfo.getMsg()));
                            }
                        },
                        throwable -> {
                            Log.e(TAG, "getSafeBoxStatus: " + throwable.getMessage());
                            ToastHelper.showToast(HttpErrorNo.getErrorMsg(throwable));
                        }));
    }

}
