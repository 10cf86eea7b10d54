/*
 * Shows the recent-items list fetched from the device API in pages. From here the user can open an
 * item's details, select items for deletion, or clear the whole list. onResume and pull-to-refresh
 * load offset 0, which replaces recentList and drops the selection; load-more asks for the next
 * page only while hasMore is set. A long press or the row's end icon enters select mode and shows
 * the FileManagePW panel. recentList and mSelectedList are the same instances RecentAdapter reads,
 * so changes to them are followed by an adapter notify call. Delete and clear both end in
 * exitSelectMode and, on success, an autoRefresh that reloads offset 0.
 */
package com.valmevan.lestorage.ui.recent;

import android.content.Intent;
import android.os.Bundle;
import android.view.Gravity;
import android.view.View;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.chad.library.adapter4.BaseQuickAdapter;
import com.chad.library.adapter4.BaseQuickAdapter.OnItemChildClickListener;
import com.chad.library.adapter4.BaseQuickAdapter.OnItemClickListener;
import com.chad.library.adapter4.BaseQuickAdapter.OnItemLongClickListener;
import com.alvoza.midialog.DialogGravity;
import com.alvoza.midialog.LenovoDialog;
import com.valmevan.lestorage.R;
import com.valmevan.lestorage.constant.HttpErrorNo;
import com.valmevan.lestorage.model.LoginManage;
import com.valmevan.lestorage.model.adapter.RecentAdapter;
import com.valmevan.lestorage.model.device.api.DeviceAPI;
import com.valmevan.lestorage.model.device.bean.FileManageAction;
import com.valmevan.lestorage.model.device.bean.OneOSFileType;
import com.valmevan.lestorage.model.device.bean.RecentItem;
import com.valmevan.lestorage.model.device.fileManager.OnFileManageListener;
import com.valmevan.lestorage.repository.Retrofit.RetrofitManager;
import com.valmevan.lestorage.ui.BaseActivity;
import com.valmevan.lestorage.utils.EmptyUtils;
import com.valmevan.lestorage.widget.FileManagePW;
import com.valmevan.lestorage.widget.TitleLayout;
import com.valmevan.lestorage.widget.toast.ToastHelper;
import com.scwang.smart.refresh.layout.api.RefreshLayout;

import io.reactivex.rxjava3.android.schedulers.AndroidSchedulers;
import io.reactivex.rxjava3.schedulers.Schedulers;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

public class RecentListActivity extends BaseActivity {
    private RefreshLayout refreshLayout;
    private RecentAdapter mAdapter;
    private FileManagePW fileManageDialog;
    /**
     * Passed by reference to RecentAdapter, so it must only be mutated together with a notify call
     * on the adapter.
     */
    private final ArrayList<RecentItem> recentList = new ArrayList<>();
    /**
     * Holds references to items of recentList; contains/remove in doSelect go through
     * RecentItem.equals.
     */
    private final ArrayList<RecentItem> mSelectedList = new ArrayList<>();
    private OneOSFileType mFileType = OneOSFileType.RECENT;

    /**
     * Taken from the last successful response; when false, load-more stops the spinner without
     * sending a request.
     */
    private boolean hasMore = false;
    /**
     * Offset echoed by the server for the last loaded page, not the one requested; the next page
     * asks for mOffset + count, e.g. 0 + 20 = 20 after the first page.
     */
    private int mOffset = 0;
    private int count = 20; // 分页

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_common_title_list);
        initView();
        initAdapter();
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Every resume, also the return from RecentInfoActivity (request 999), reloads from the
        // first page and replaces the list.
        getRecentList(0);
    }

    @Override
    public void onBackPressed() {
        // 退出Activity之前先退出选择模式
        if(mAdapter.isSelectMode){
            exitSelectMode();
            return;
        }
        super.onBackPressed();
    }

    private void initView() {
        mTitleLayout = $(R.id.layout_title);
        mTitleLayout.setTitle(R.string.tool_recent);
        mTitleLayout.setOnClickBack(this); // 处理返回键点击事件
        mTitleLayout.setTvRight(R.string.recent_clear); // 显示清空最近列表功能
        mTitleLayout.setTvRightVisibility(View.VISIBLE);
        // The right-hand title text opens the confirm dialog for clearing the whole recent list on
        // the server.
        mTitleLayout.setTvRightClickListener(v -> showClearDialog());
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
        mRecyclerView = $(R.id.recycler_view);
        mRecyclerView.setLayoutManager(new LinearLayoutManager(this));

        refreshLayout = $(R.id.refresh_layout);
        // Pull-to-refresh always reloads from the first page, replacing the list and clearing the
        // selection.
        refreshLayout.setOnRefreshListener(refresh -> {
            getRecentList(0);
        });
        refreshLayout.setOnLoadMoreListener(refresh -> {
            // Without this check a load-more would repeat a request past the last page;
            // finishLoadMore just stops the indicator.
            if (hasMore) {
                getRecentList(mOffset + count);
            } else {
                refresh.finishLoadMore();
            }
        });

        fileManageDialog = new FileManagePW(this);
        // Only DELETE is handled; other actions from the panel are ignored here, and an empty
        // selection only shows a tip.
        fileManageDialog.setOnOperateListener(new OnFileManageListener() {
            @Override
            public void onClick(View v, @NonNull ArrayList<?> selectedList, FileManageAction action) {
                if (EmptyUtils.isEmpty(selectedList)) {
                    ToastHelper.showToast(R.string.tip_select_file);
                    return;
                }

                if (action == FileManageAction.DELETE) {
                    // 删除文件
                    showDeleteDialog();
                }
            }

            @Override
            public void onDismiss() {
            }
        });
    }

    private void initAdapter() {
        // The adapter receives the same list objects this activity mutates, so it sees selection
        // and data changes only after notify calls.
        mAdapter = new RecentAdapter(this, recentList, mSelectedList, false);
        mRecyclerView.setAdapter(mAdapter);
        mAdapter.setStateViewEnable(true);
        // The empty-state layout is shown while recentList has no items, e.g. after a clear or
        // before the first load.
        mAdapter.setStateViewLayout(this, R.layout.layout_recentlist_empty);

        mAdapter.setOnItemClickListener(new OnItemClickListener<RecentItem>() {
            @Override
            public void onClick(@NonNull BaseQuickAdapter<RecentItem, ?> baseQuickAdapter, @NonNull View view, int i) {
                // A tap toggles the row's selection in select mode; otherwise it opens the detail
                // screen.
                if(mAdapter.isSelectMode()){
                    // 选择模式, 选中状态改变
                    doSelect(i);
                }else{
                    RecentItem item = mAdapter.getItem(i);
                    // The detail title is copied from the row's header text, so both screens show
                    // the same header.
                    TextView tvHeader = $(view, R.id.tv_header);
                    // 非选择模式, 进入详情
                    Intent intent = new Intent(RecentListActivity.this, RecentInfoActivity.class);
                    intent.putExtra("title", tvHeader.getText());
                    intent.putExtra("rid", item.getRid());
                    // Items whose type is "pic" (any case) are shown as a grid on the detail
                    // screen.
                    intent.putExtra("isGridView", item.getType().equalsIgnoreCase("pic"));
                    // When this activity comes back to the foreground, onResume reloads the first
                    // page.
                    startActivityForResult(intent, 999);
                }
            }
        });

        mAdapter.setOnItemLongClickListener(new OnItemLongClickListener<RecentItem>() {
            @Override
            public boolean onLongClick(@NonNull BaseQuickAdapter<RecentItem, ?> baseQuickAdapter, @NonNull View view, int i) {
                // Long press enters select mode and toggles the pressed row; returning true
                // consumes the event so the item click does not also fire.
                intoSelectMode();
                doSelect(i);
                return true;
            }
        });

        // Tapping the end icon behaves like a long press: enter select mode and toggle that row.
        mAdapter.addOnItemChildClickListener(R.id.img_end, new OnItemChildClickListener<RecentItem>() {
            @Override
            public void onItemClick(@NonNull BaseQuickAdapter<RecentItem, ?> baseQuickAdapter, @NonNull View view, int i) {
                intoSelectMode();
                doSelect(i);
            }
        });
    }

    private void intoSelectMode() {
        // Runs on every entry, even when select mode is already on, and syncs the panel with the
        // current selection right after showing it.
        fileManageDialog.showAtLocation(getWindow().getDecorView(), Gravity.TOP, 0, getWindow().getDecorView().getHeight() + 20);
        fileManageDialog.updatePanelItems(mFileType, mSelectedList);
        mAdapter.setSelectMode(true);
        updateTitle(true);
    }

    /**
     * Also used as doFinally of delete and clear, so select mode is left whether the request
     * succeeds or fails.
     */
    private void exitSelectMode() {
        fileManageDialog.dismiss();
        // The selection is cleared before the full notify so every row redraws unchecked.
        mSelectedList.clear();
        mAdapter.setSelectMode(false);
        mAdapter.notifyDataSetChanged();
        updateTitle(false);
    }

    private void doSelect(int position) {
        // Toggles by item, not by position: the item at this position is removed if present (by
        // equals), otherwise added.
        if(mSelectedList.contains(recentList.get(position))){
            // 选中的列表里找到了, 去掉
            mSelectedList.remove(recentList.get(position));
        } else {
            mSelectedList.add(recentList.get(position));
        }
        // Only this row is redrawn; the title count and panel are then updated to match the new
        // selection size.
        mAdapter.notifyItemChanged(position); // 更新选中的
        updateTitle(true);
        updateManagePanel();
    }

    private void doSelectAll(boolean isSelectAll) {
        if(isSelectAll){
            mSelectedList.clear();
            // Select-all covers only the pages loaded so far, not items the server has not
            // returned yet.
            for (RecentItem file : recentList) {
                mSelectedList.add(file);
            }
        } else {
            mSelectedList.clear();
        }
        mAdapter.notifyDataSetChanged(); // 列表数据依然存在只是选中改变了, 不需要更新数据
        updateManagePanel();
        updateTitle(true);
    }

    private void updateTitle(boolean isInSelectMode) {
        if (mTitleLayout != null) {
            mTitleLayout.showSelectLayout(isInSelectMode);
            // The count is selected versus loaded items, e.g. 3 of 40 after two pages of 20.
            mTitleLayout.updateSelectCount(recentList.size(), mSelectedList.size());
        }
    }

    private void updateManagePanel() {
        fileManageDialog.updatePanelItems(mFileType, mSelectedList);
    }

    private void showClearDialog() {
        new LenovoDialog.Builder(this)
                .title(R.string.recent_clear_title)
                .content(R.string.recent_clear_tip)
                .contentGravity(DialogGravity.LEFT)
                .positive(R.string.confirm)
                .onPositive((dialog, which) -> {
                    dialog.dismiss();
                    // The dialog is dismissed first, then the server-side clear runs.
                    cleanRecent();
                })
                .negative(R.string.cancel)
                .onNegative((dialog, which) -> dialog.dismiss())
                .show();
    }

    private void showDeleteDialog() {
        new LenovoDialog.Builder(this)
                .title(R.string.tips)
                .content(R.string.recent_delete_tip)
                .contentGravity(DialogGravity.LEFT)
                .positive(R.string.confirm)
                .onPositive((dialog, which) -> {
                    dialog.dismiss();
                    deleteRecent();
                })
                .negative(R.string.cancel)
                .onNegative((dialog, which) -> dialog.dismiss())
                .show();
    }

    private void getRecentList(int offset) {
        // When logged out, no request is sent; both indicators are stopped so a pull or load-more
        // does not spin forever.
        if (!LoginManage.getInstance().isLogin()){
            refreshLayout.finishRefresh();
            refreshLayout.finishLoadMore();
            return;
        }

        Map<String, Object> params = new HashMap<>();
        params.put("offset", offset);
        params.put("count", count);
        params.put("fcount", 6); // files count， 标示返回前几个文件

        DeviceAPI stDeviceRetrofit = RetrofitManager.getDeviceRetrofit(DeviceAPI.class);
        // The result is handled on the main thread; doFinally stops both refresh and load-more
        // indicators after success or error.
        compositeDisposable.add(stDeviceRetrofit.getRecentList(params)
                .observeOn(AndroidSchedulers.mainThread())
                .subscribeOn(Schedulers.io())
                .doFinally(() -> {
                    refreshLayout.finishRefresh();
                    refreshLayout.finishLoadMore();
                })
                .subscribe(response -> {
                            if (response.getCode() == 0) {
                                // Paging state is updated before the list so the next load-more
                                // uses the server's offset.
                                mOffset = response.getData().getOffset();
                                hasMore = response.getData().isHasMore();
                                // Offset 0 means a reload: old items and any selection are dropped
                                // because they may no longer exist on the server.
                                if(offset == 0){
                                    recentList.clear(); // 清空本地列表，重新添加列表
                                    mSelectedList.clear();
                                }
                                recentList.addAll(response.getData().getList());
                                mAdapter.notifyDataSetChanged();
                                // The title count is refreshed only on a reload, keeping whatever
                                // select mode is currently active.
                                if(offset == 0){
                                    updateTitle(mAdapter.isSelectMode);
                                }
                            }else{
                                // On a non-zero code the list and paging state stay unchanged.
                                ToastHelper.showToast(HttpErrorNo.getErrorMsg(response.getCode(), response.getMsg()));
                            }
                        },
                        e -> ToastHelper.showToast(HttpErrorNo.getErrorMsg(e))));
    }

    /**
     * Returns an empty list for a null or empty selection, otherwise the rid of each selected item
     * in selection order.
     */
    private ArrayList<String> genRidArray(ArrayList<RecentItem> selectedList){
        ArrayList<String> rids = new ArrayList<>();
        if(EmptyUtils.isEmpty(selectedList)){
            return rids;
        }

        for (RecentItem recentItem : selectedList) {
            rids.add(recentItem.getRid());
        }

        return rids;
    }

    private void deleteRecent(){
        Map<String, Object> params = new HashMap<>();
        // The request carries the rid list of all selected items under one key.
        params.put("rid", genRidArray(mSelectedList));
        DeviceAPI stDeviceRetrofit = RetrofitManager.getDeviceRetrofit(DeviceAPI.class);
        // On success autoRefresh triggers the refresh listener, which reloads offset 0; doFinally
        // leaves select mode and clears the selection.
        compositeDisposable.add(stDeviceRetrofit.deleteRecent(params)
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .doFinally(this::exitSelectMode)
                .subscribe(response -> {
                    if (response.getCode() == 0) {
                        ToastHelper.showToast(R.string.delete_file_success);
                        refreshLayout.autoRefresh();
                    } else {
                        ToastHelper.showToast(HttpErrorNo.getErrorMsg(response.getCode(), response.getMsg()));
                    }
                }, e -> ToastHelper.showToast(HttpErrorNo.getErrorMsg(e))));
    }

    private void cleanRecent() {
        // The clear call sends no parameters; on success the list is reloaded just as after a
        // delete.
        DeviceAPI stDeviceRetrofit = RetrofitManager.getDeviceRetrofit(DeviceAPI.class);
        compositeDisposable.add(stDeviceRetrofit.cleanRecent()
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .doFinally(this::exitSelectMode)
                .subscribe(response -> {
                    if (response.getCode() == 0) {
                        ToastHelper.showToast(R.string.delete_file_success);
                        refreshLayout.autoRefresh();
                    } else {
                        ToastHelper.showToast(HttpErrorNo.getErrorMsg(response.getCode(), response.getMsg()));
                    }
                }, e -> ToastHelper.showToast(HttpErrorNo.getErrorMsg(e))));
    }
}
