/*
 * Shows the tools in two four-column grids: a list of frequent tools for the home page and a list
 * of all tools. A tap opens a tool. In edit mode the user can pick up to four frequent tools and
 * drag them into a new order. onResume rebuilds the list of all tools, takes the frequent ones
 * from it in the order LoginManage caches, and then applies the current mode. Saving writes the
 * chosen types through HomeToolDao and refreshes that cache. Back in edit mode either leaves edit
 * mode or, when isChanged finds a difference from the stored list, asks whether to save. The back
 * callback is enabled only while editing or when isActivity is set, in which case back finishes
 * the host activity.
 */
package com.valmevan.lestorage.ui.tool;

import android.content.Context;
import android.graphics.Color;
import android.graphics.Rect;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.activity.OnBackPressedCallback;
import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.ItemTouchHelper;
import androidx.recyclerview.widget.RecyclerView;

import com.chad.library.adapter4.BaseQuickAdapter;
import com.alvoza.midialog.DialogAction;
import com.alvoza.midialog.LenovoDialog;
import com.valmevan.lestorage.R;
import com.valmevan.lestorage.model.LoginManage;
import com.valmevan.lestorage.model.adapter.ToolAdapter;
import com.valmevan.lestorage.model.device.bean.ModuleTypeInfo;
import com.valmevan.lestorage.model.device.bean.ToolInfo;
import com.valmevan.lestorage.model.server.bean.DeviceRespData;
import com.valmevan.lestorage.repository.database.bean.HomeTool;
import com.valmevan.lestorage.repository.database.bean.UserInfo;
import com.valmevan.lestorage.repository.database.dao.HomeToolDao;
import com.valmevan.lestorage.ui.BaseActivity;
import com.valmevan.lestorage.ui.BaseFragment;
import com.valmevan.lestorage.utils.ScreenUtils;
import com.valmevan.lestorage.utils.ToolUtils;
import com.valmevan.lestorage.widget.TitleLayout;
import com.valmevan.lestorage.widget.toast.ToastHelper;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class ToolFragment extends BaseFragment {
    private static final String TAG = "ToolFragment";

    // 常用工具（首页显示）
    private ToolAdapter hotToolAdapter;
    /**
     * Ordered frequent tools. Entries are the same ToolInfo instances held in allTools, so
     * contains and remove in the click listener match them.
     */
    private final ArrayList<ToolInfo> hotTools = new ArrayList<>();
    // 所有工具
    private ToolAdapter allToolAdapter;
    /**
     * Rebuilt from scratch on every refresh, and hotTools entries are looked up from it, so it
     * must be filled before initHotData runs.
     */
    private final ArrayList<ToolInfo> allTools = new ArrayList<>();

    private RecyclerView hotToolView, allToolView;

    /**
     * Read from the newInstance argument. When true, back finishes the activity and the title
     * shows its back icon outside edit mode.
     */
    private boolean isActivity;
    /**
     * Read by the click listeners, the row spacing and onResume. Change it only through
     * setSelectMode, so the title, the back callback and both adapters stay in step.
     */
    private boolean isSelectMode;
    /**
     * Drag helper attached only to hotToolView. Drags are started by hand from the long-press
     * listener because long-press dragging is turned off here, and a swipe does nothing.
     */
    private final ItemTouchHelper mItemHelper = new ItemTouchHelper(new ItemTouchHelper.Callback() {

        @Override
        public void onSwiped(@NonNull RecyclerView.ViewHolder viewHolder, int direction) {
        }

        @Override
        public int getMovementFlags(@NonNull RecyclerView recyclerView, @NonNull RecyclerView.ViewHolder viewHolder) {
            // Zero swipe flags, so items can be dragged but never swiped away.
            final int swipeFlags = 0;
            // A grid allows sideways moves as well as vertical ones. A linear list only moves up
            // and down.
            if (recyclerView.getLayoutManager() instanceof GridLayoutManager) {
                return makeMovementFlags(
                        ItemTouchHelper.UP | ItemTouchHelper.DOWN | ItemTouchHelper.LEFT | ItemTouchHelper.RIGHT,
                        swipeFlags);
            } else {
                return makeMovementFlags(ItemTouchHelper.UP | ItemTouchHelper.DOWN, swipeFlags);
            }
        }

        @Override
        public boolean isLongPressDragEnabled() {
            return false;
        }

        @Override
        public boolean onMove(@NonNull RecyclerView recyclerView, @NonNull RecyclerView.ViewHolder viewHolder, @NonNull RecyclerView.ViewHolder target) {
            int from = viewHolder.getAdapterPosition();
            int to = target.getAdapterPosition();

            // Rejects targets outside hotTools, which keeps the drag inside the frequent list.
            if (to >= hotTools.size() || to < 0) {
                return false;
            }

            // Moves the item one step at a time so the items in between shift by one. For example,
            // a move from 0 to 2 swaps (0,1) and then (1,2), which turns [A,B,C] into [B,C,A].
            if (from < to) {
                for (int i = from; i < to; i++) {
                    Collections.swap(hotTools, i, i + 1);
                }
            } else {
                for (int i = from; i > to; i--) {
                    Collections.swap(hotTools, i, i - 1);
                }
            }

            // Only a move is reported, so the adapter animates it without a full rebind. The new
            // order lives in hotTools until saveData reads it.
            hotToolAdapter.notifyItemMoved(from, to);

            return true;
        }

        @Override
        public void onSelectedChanged(RecyclerView.ViewHolder viewHolder, int actionState) {
            super.onSelectedChanged(viewHolder, actionState);
            // Clears the background when a drag starts, so the lifted item is drawn without one.
            if (actionState != ItemTouchHelper.ACTION_STATE_IDLE) {
                viewHolder.itemView.setBackgroundColor(Color.TRANSPARENT);
            }
        }

        @Override
        public void clearView(@NonNull RecyclerView recyclerView, @NonNull RecyclerView.ViewHolder viewHolder) {
            super.clearView(recyclerView, viewHolder);
            // Clears it again when the drag ends or is cancelled.
            viewHolder.itemView.setBackgroundColor(Color.TRANSPARENT);
        }
    });
    /**
     * Adds vertical spacing between the rows of the four-column grids, but only outside edit mode.
     */
    private final RecyclerView.ItemDecoration itemDecoration = new RecyclerView.ItemDecoration() {
        @Override
        public void getItemOffsets(@NonNull Rect outRect, @NonNull View view, @NonNull RecyclerView parent, @NonNull RecyclerView.State state) {
            super.getItemOffsets(outRect, view, parent, state);

            // 编辑模式不设置行距
            if (isSelectMode) {
                return;
            }
            // 获取当前 item 的位置
            int position = parent.getChildPosition(view);
            // 仅对第一行以外的项设置 20dp 的上间距
            if (position > 3) {
                // Positions 0 to 3 fill the first row of four columns, so only items from index 4
                // onward get the 20dp top gap.
                outRect.top = ScreenUtils.dpToPx(20);
            }
        }
    };

    /**
     * The flag goes into the arguments so it survives fragment recreation. onCreate reads it back.
     */
    public static ToolFragment newInstance(boolean isActivity) {
        ToolFragment toolFragment = new ToolFragment();
        Bundle args = new Bundle();
        args.putBoolean("isActivity", isActivity);
        toolFragment.setArguments(args);
        return toolFragment;
    }

    @Override
    public void onAttach(@NonNull Context context) {
        super.onAttach(context);
        // The host must be a BaseActivity. mActivity is already needed in onCreate, which runs
        // after onAttach.
        mActivity = (BaseActivity) context;
    }

    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_tool, container, false);
        initView(view);
        return view;
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Bundle bundle = getArguments();
        if (bundle != null) {
            isActivity = bundle.getBoolean("isActivity");
        }

        // Starts disabled. setSelectMode enables it while editing or when isActivity is set.
        // Otherwise back passes to the next handler.
        onBackPressedCallback = new OnBackPressedCallback(false) {
            @Override
            public void handleOnBackPressed() {
                handleBack();
            }
        };
        // This fragment is the lifecycle owner, so the callback is removed when the fragment is
        // destroyed.
        mActivity.getOnBackPressedDispatcher().addCallback(this, onBackPressedCallback);
    }

    @Override
    public void onResume() {
        super.onResume();
        // 恢复页面数据，保留当前的编辑状态
        if (!isSelectMode) {
            initDatas(isSelectMode);
        }
    }

    /**
     * In edit mode, back leaves edit mode, asking first if there are unsaved changes. Outside edit
     * mode it finishes the activity only when isActivity is set.
     */
    public void handleBack() {
        if (isSelectMode) {
            if (isChanged()) {
                showModifyDialog();
            } else {
                setSelectMode(false);
            }
            return;
        }
        if (isActivity) {
            mActivity.finish();
        }
    }

    private void setSelectMode(boolean isSelect) {
        // 手势退出时需要判断是否拦截返回事件
        isSelectMode = isSelect;
        // While editing, back leaves edit mode instead of the screen. When isActivity is set, the
        // callback stays enabled so back can finish the activity.
        onBackPressedCallback.setEnabled(isSelect || isActivity);
        mTitleLayout.setTvRight(isSelect ? R.string.save : R.string.edit);
        mTitleLayout.setNavBackground(getResources().getColor(R.color.bg_gray));
        mTitleLayout.setTvLeftVisibility(isSelect ? View.VISIBLE : View.GONE);
        // The back icon shows only outside edit mode and only when isActivity is set. While
        // editing, the left text shows instead.
        mTitleLayout.setImgBackVisibility(!isActivity || isSelect ? View.GONE : View.VISIBLE);
        hotToolAdapter.setSelectMode(isSelect);
        allToolAdapter.setSelectMode(isSelect);
        // Rebinds both grids so every item redraws in the new mode.
        checkIsEmpty();
    }

    private void initView(View view) {
        mTitleLayout = mActivity.$(view, R.id.layout_title);
        mTitleLayout.setTitle(R.string.tool_title);
        mTitleLayout.setImgBackVisibility(View.GONE);
        mTitleLayout.setTvRight(R.string.edit);
        mTitleLayout.setTvRightVisibility(View.VISIBLE);

        mTitleLayout.setOnBackListener(v -> handleBack());
        // The right text switches role. Edit enters edit mode, and Save, shown while editing,
        // stores the edits and leaves edit mode.
        mTitleLayout.setTvRightClickListener(v -> {
            if (isSelectMode) {
                saveData();
            } else {
                setSelectMode(true);
            }
        });

        // 为RecyclerView设置适配器
        hotToolAdapter = new ToolAdapter(hotTools);
        hotToolAdapter.setOnItemClickListener(onItemClickListener);
        hotToolAdapter.setOnItemLongClickListener(onItemLongClickListener);

        allToolAdapter = new ToolAdapter(hotTools);
        allToolAdapter.setAllView(true);
        allToolAdapter.setOnItemClickListener(onItemClickListener);
        allToolAdapter.setOnItemLongClickListener(onItemLongClickListener);

        hotToolView = $(view, R.id.hot_tool_view);
        hotToolView.setLayoutManager(new GridLayoutManager(mActivity, 4));
        hotToolView.setAdapter(hotToolAdapter);

        // Dragging is attached to the frequent grid only. In the full grid, items can only be
        // added or removed.
        mItemHelper.attachToRecyclerView(hotToolView);

        allToolView = $(view, R.id.all_tool_view);
        allToolView.setLayoutManager(new GridLayoutManager(mActivity, 4));
        allToolView.setAdapter(allToolAdapter);
    }

    /**
     * Order matters. allTools must be rebuilt before initHotData matches against it, and
     * setSelectMode runs last to refresh the title and both adapters.
     */
    private void initDatas(boolean isSelect) {
        initAllData();
        initHotData();
        setSelectMode(isSelect);
    }

    private void initHotData() {
        hotTools.clear();
        // Without a cached list, the frequent grid stays empty.
        if (LoginManage.getInstance().getToolList() == null) {
            return;
        }
        // 按保存的顺序，从所有工具中取出对应的常用工具
        for (ToolInfo savedTool : LoginManage.getInstance().getToolList()) {
            // Matches by type and takes the instance from allTools. Saved types with no match are
            // dropped, and a type saved twice is added twice.
            for (ToolInfo tool : allTools) {
                if (savedTool.getType() == tool.getType()) {
                    hotTools.add(tool);
                    break;
                }
            }
        }
        // 更新 RecyclerView 的适配器
        hotToolAdapter.submitList(hotTools);
    }

    /**
     * Rebuilds the fixed set of twelve tools in display order.
     */
    private void initAllData() {
        allTools.clear();
        allTools.add(new ToolInfo(ModuleTypeInfo.TOOL_BACKUP, 1));
        allTools.add(new ToolInfo(ModuleTypeInfo.TOOL_SD, 2));
        allTools.add(new ToolInfo(ModuleTypeInfo.TOOL_PHONE_DOWNLOAD, 4));
        allTools.add(new ToolInfo(ModuleTypeInfo.TOOL_EXTERNAL_STORAGE, 5));
        allTools.add(new ToolInfo(ModuleTypeInfo.TOOL_USB, 6));
        allTools.add(new ToolInfo(ModuleTypeInfo.TOOL_RECYCLE, 16));

        allTools.add(new ToolInfo(ModuleTypeInfo.TOOL_DUPLICATE, 7));
        allTools.add(new ToolInfo(ModuleTypeInfo.TOOL_WEBDAV, 11));
        allTools.add(new ToolInfo(ModuleTypeInfo.TOOL_TIMEMACHINE, 12));
        allTools.add(new ToolInfo(ModuleTypeInfo.TOOL_SAMBA, 13));
        allTools.add(new ToolInfo(ModuleTypeInfo.TOOL_WIFI, 15));
        allTools.add(new ToolInfo(ModuleTypeInfo.TOOL_AP, 17));
        allToolAdapter.submitList(allTools);
    }

    private final BaseQuickAdapter.OnItemClickListener onItemClickListener = new BaseQuickAdapter.OnItemClickListener() {
        @Override
        public void onClick(@NonNull BaseQuickAdapter baseQuickAdapter, @NonNull View view, int position) {
            // The item comes from whichever adapter was tapped, so this one listener serves both
            // grids.
            ToolInfo toolInfo = (ToolInfo) baseQuickAdapter.getItem(position);

            if (isSelectMode) {
                // 点击item 要么添加到常用，要么删除
                if (hotTools.contains(toolInfo)) {
                    hotTools.remove(toolInfo);
                } else {
                    // At most four frequent tools, one grid row. A fifth pick is ignored with no
                    // message.
                    if (hotTools.size() >= 4) {
                        return;
                    }
                    hotTools.add(toolInfo);
                }
                // Rebinds both grids so they redraw with the new membership.
                checkIsEmpty();
            } else {
                // Outside edit mode, a tap opens the tool identified by its type.
                ToolUtils.openApp(mActivity, toolInfo.getType());
            }
        }
    };

    private final BaseQuickAdapter.OnItemLongClickListener onItemLongClickListener = new BaseQuickAdapter.OnItemLongClickListener() {

        @Override
        public boolean onLongClick(@NonNull BaseQuickAdapter baseQuickAdapter, @NonNull View view, int position) {
            // The first long press only switches into edit mode. A drag needs another long press
            // once editing.
            if (!isSelectMode) {
                // 长按进入 编辑模式
                setSelectMode(true);
            } else {
                // 处于编辑状态，长按常用工具开始拖拽排序
                if (baseQuickAdapter == hotToolAdapter) {
                    int clickedPosition = position;
                    if (clickedPosition >= 0 && clickedPosition < hotTools.size()) {
                        // 获取对应的ViewHolder
                        RecyclerView.ViewHolder viewHolder = hotToolView.findViewHolderForAdapterPosition(clickedPosition);

                        if (viewHolder != null) {
                            mItemHelper.startDrag(viewHolder);
                        }
                    }
                }
            }
            return true;
        }
    };

    private void checkIsEmpty() {
        // Full rebind of both adapters, used after any change of mode or membership.
        hotToolAdapter.notifyDataSetChanged();
        allToolAdapter.notifyDataSetChanged();
    }

    /**
     * Save stores the edits. Cancel reloads from the cached list and leaves edit mode, dropping
     * the edits. Dismissing the dialog any other way keeps edit mode and the edits.
     */
    private void showModifyDialog() {
        new LenovoDialog.Builder(mActivity)
                .title(R.string.tip_save)
                .positive(R.string.save)
                .onPositive((lenovoDialog, dialogAction) -> {
                    lenovoDialog.dismiss();
                    saveData();
                })
                .negative(R.string.cancel)
                .onNegative((lenovoDialog, dialogAction) -> {
                    lenovoDialog.dismiss();
                    initDatas(false);
                }).setCancelable(true).show();
    }

    // 将常用工具保存到数据库，并退出编辑模式
    private void saveData() {
        UserInfo userInfo = LoginManage.getInstance().getUserInfo();
        DeviceRespData deviceInfo = LoginManage.getInstance().getDeviceInfo();

        String sn = deviceInfo.getSn();
        String userId = userInfo.getUid();
        int admin = userInfo.getAdmin();

        // Only the ordered type numbers are stored, and list order is the display order.
        ArrayList<Integer> tools = new ArrayList<>();
        for (int i = 0; i < hotTools.size(); i++) {
            tools.add(hotTools.get(i).getType());
        }

        // Reads the stored row for this device, user and admin level and replaces only its tool
        // list.
        HomeTool homeTool = HomeToolDao.query(sn, userId, admin);
        homeTool.setTools(tools);
        boolean isSuccess = HomeToolDao.update(homeTool);

        // The cached list in LoginManage is refreshed only when the update succeeds. A failed
        // update keeps edit mode and the unsaved edits.
        if (isSuccess) {
            // 数据库更新成功后，刷新首页的工具列表
            LoginManage.getInstance().setToolList(HomeToolDao.queryAll(sn, userId, admin));
            ToastHelper.showToast(R.string.tip_save_success);
            initDatas(false);
        }
    }

    /**
     * Compares the in-memory frequent list with the stored one by type and position. For example,
     * stored [A,B] and current [B,A] differ at index 0, so it reports a change.
     */
    private boolean isChanged() {
        UserInfo userInfo = LoginManage.getInstance().getUserInfo();
        DeviceRespData deviceInfo = LoginManage.getInstance().getDeviceInfo();

        int admin = userInfo.getAdmin();
        String userId = userInfo.getUid();
        String sn = deviceInfo.getSn();

        // Reads the database rather than the LoginManage cache.
        List<ToolInfo> toolList = HomeToolDao.queryAll(sn, userId, admin);
        if (hotTools.size() != toolList.size()) {
            return true;  // 如果子项的个数不一致，即有改变
        }
        for (int i = 0; i < hotTools.size(); i++) {
            if (hotTools.get(i).getType() != toolList.get(i).getType()) {
                return true;  // 如果有任何子项的顺序或内容不一致，也视为改变
            }
        }
        return false;
    }
}
