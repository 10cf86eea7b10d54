/*
 * Shows the device's own task list, fetched from the device API every two seconds while the
 * fragment is resumed and filtered by four tabs: all, processing, completed and failed. Each reply
 * is sorted by task state into four lists in updateList. The list for the selected tab is then
 * copied into transList, which backs the adapter, and the three non-All tab labels show their
 * counts. Picking a tab restarts polling, so a fresh fetch runs at once. A long press opens a
 * confirmation dialog that sends a cancel or delete command for that task and then fetches the
 * list again.
 */
package com.valmevan.lestorage.ui.trans;

import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.chad.library.adapter4.BaseQuickAdapter;
import com.alvoza.midialog.DialogAction;
import com.alvoza.midialog.LenovoDialog;
import com.valmevan.lestorage.R;
import com.valmevan.lestorage.constant.HttpErrorNo;
import com.valmevan.lestorage.model.adapter.OtherTransferAdapter;
import com.valmevan.lestorage.model.device.api.DeviceAPI;
import com.valmevan.lestorage.model.device.bean.OtherTransferElement;
import com.valmevan.lestorage.repository.Retrofit.RetrofitManager;
import com.valmevan.lestorage.ui.BaseActivity;
import com.valmevan.lestorage.ui.BaseFragment;
import com.valmevan.lestorage.utils.ClickUtils;
import com.valmevan.lestorage.utils.EmptyUtils;
import com.valmevan.lestorage.widget.TagTextView;
import com.valmevan.lestorage.widget.toast.ToastHelper;

import io.reactivex.rxjava3.android.schedulers.AndroidSchedulers;
import io.reactivex.rxjava3.schedulers.Schedulers;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class OtherTransFmt extends BaseFragment implements View.OnClickListener {
    private final String TAG = "OtherTransFmt";
    private View view;
    private RecyclerView mRecyclerView;
    private OtherTransferAdapter mAdapter;
    /**
     * transList is the list handed to the adapter; updateList clears and refills it in place
     * rather than replacing it, then calls notifyDataSetChanged.
     */
    private ArrayList<OtherTransferElement> transList = new ArrayList<>();
    /**
     * These four lists hold the last successful reply sorted by state and also supply the tab
     * counts.
     */
    private ArrayList<OtherTransferElement> allList = new ArrayList<>();
    private ArrayList<OtherTransferElement> failedList = new ArrayList<>();
    private ArrayList<OtherTransferElement> completedList = new ArrayList<>();
    private ArrayList<OtherTransferElement> processingList = new ArrayList<>();

    private TagTextView tagAll;
    private TagTextView tagProcessing;
    private TagTextView tagCompleted;
    private TagTextView tagFailed;
    /**
     * The selected tab; updateList compares it by identity with the four tabs to choose which list
     * to show.
     */
    private TagTextView curTagTv;
    
    // 刷新相关变量
    private Handler handler = new Handler();
 
    /**
     * Holds the current polling task so stopRefreshTimer can remove it; startRefreshTimer replaces
     * it each time it runs.
     */
    private Runnable refreshRunnable;
    /**
     * Lets the polling runnable check that this fragment is still reachable and attached before it
     * fetches.
     */
    private final WeakReference<OtherTransFmt> weakThis = new WeakReference<>(this);

    public static OtherTransFmt newInstance() {
        return new OtherTransFmt();
    }

    @Override
    public void onAttach(@NonNull Context context) {
        super.onAttach(context);
        // Throws ClassCastException if the host is not a BaseActivity; mActivity is used for the
        // layout manager, the adapter and the dialog.
        mActivity = (BaseActivity) context;
    }

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        view = inflater.inflate(R.layout.fmt_trans_upload, container, false);
        initView();
        initAdapter();
        // Selecting All here also starts polling, so the first fetch is already queued before
        // onResume restarts it.
        handleTagClick(tagAll);
        return view;
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public void onResume() {
        super.onResume();
        // 启动定期刷新
        startRefreshTimer();
    }
    
    @Override
    public void onPause() {
        super.onPause();
        // 停止定期刷新
        stopRefreshTimer();
    }
    
    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // 停止定期刷新
        stopRefreshTimer();
    }
    
    /**
     * Milliseconds between polls; the next poll is queued right after a request is sent, not after
     * its reply, so a reply slower than this lets requests overlap.
     */
    private static final long REFRESH_INTERVAL = 2000;
    /**
     * 启动定期刷新计时器
     */
    private void startRefreshTimer() {
        // 停止之前的计时器
        stopRefreshTimer();
        // A new runnable is built only after the old one was removed, so just one polling chain is
        // queued on the handler; the zero delay runs the first fetch on the handler looper's next
        // pass.
        createTimeRRunnable();
        // 启动新的计时器
        handler.postDelayed(refreshRunnable, 0);
    }

    private void createTimeRRunnable(){
        refreshRunnable = new Runnable() {
            @Override
            public void run() {
                OtherTransFmt baseFragment = weakThis.get();
                // Once the fragment is detached the chain ends here without rescheduling, so
                // polling stops even if no pause callback removed it.
                if (baseFragment == null || !baseFragment.isAdded()){
                    return;
                }
                // 刷新数据
                getOtherTransList();
                // 继续下一次计时
                handler.postDelayed(this, REFRESH_INTERVAL);
            }
        };
    }
    
    /**
     * 停止定期刷新计时器
     */
    private void stopRefreshTimer() {
        // refreshRunnable is null until the first start, so stopping before that does nothing.
        if (handler != null && refreshRunnable != null) {
            handler.removeCallbacks(refreshRunnable);
        }
    }
    private void initView() {
        initTaskTab();
    }

    private void initTaskTab() {
        tagAll = $(view, R.id.tag_all);
        tagProcessing = $(view, R.id.tag_processing);
        tagCompleted = $(view, R.id.tag_completed);
        tagFailed = $(view, R.id.tag_failed);

        tagAll.setOnClickListener(this);
        // Only All is routed through onClick; the other three tabs call handleTagClick directly,
        // so they skip the click throttle and the notifyDataSetChanged there.
        tagProcessing.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                handleTagClick(tagProcessing);
            }
        });
        tagCompleted.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                handleTagClick(tagCompleted);
            }
        });
        tagFailed.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                handleTagClick(tagFailed);
            }
        });
    }

    private void handleTagClick(TagTextView tagTv) {
        // Restarting fetches at once, so the new tab fills within one round trip instead of
        // waiting up to the interval; until that reply lands, transList still holds the old tab's
        // items.
        stopRefreshTimer();
        startRefreshTimer();
        curTagTv = tagTv;
        TagTextView[] arr = {tagAll, tagProcessing, tagCompleted, tagFailed};
        for (TagTextView tv : arr) {
            if (tv != tagTv) {
                tv.setSelected(false);
            }
        }
        tagTv.setSelected(true);
    }

    private void initAdapter() {
        mRecyclerView = $(view, R.id.recycler_view);
        mRecyclerView.setLayoutManager(new LinearLayoutManager(mActivity));
        mAdapter = new OtherTransferAdapter(mActivity, transList);
        mRecyclerView.setAdapter(mAdapter);
        mAdapter.setOnItemLongClickListener(new BaseQuickAdapter.OnItemLongClickListener<OtherTransferElement>() {
            @Override
            public boolean onLongClick(@NonNull BaseQuickAdapter<OtherTransferElement, ?> adapter, @NonNull View view, int position) {
                // position indexes transList, the list the adapter shows.
                showDeleteDialog(position);

                return false;
            }
        });
    }

    @Override
    public void onClick(View v) {
        // Clicks that ClickUtils.isNormalClick rejects are dropped before any tab change.
        if (!ClickUtils.isNormalClick()){
            return;
        }
        if (v.getId() == R.id.tag_all) {
            handleTagClick(tagAll);
        } else if (v.getId() == R.id.tag_processing) {
            handleTagClick(tagProcessing);
        } else if (v.getId() == R.id.tag_completed) {
            handleTagClick(tagCompleted);
        } else if (v.getId() == R.id.tag_failed) {
            handleTagClick(tagFailed);
        }
        // Redraws the current transList; the rows for the new tab come from the fetch that
        // handleTagClick started.
        mAdapter.notifyDataSetChanged();
    }

    /**
     * The lists are refilled when the reply lands. If the call fails or returns a nonzero code,
     * the lists and the tab counts keep their last values until a later poll succeeds.
     */
    private void getOtherTransList() {
        Map<String, Object> map = new HashMap<>();
        // The type key carries a two-entry string array naming the task kinds to list.
        map.put("type", new String[]{"mv","cp"});
        DeviceAPI deviceAPI = RetrofitManager.getDeviceRetrofit(DeviceAPI.class);
        // The request runs on the io scheduler and its reply is handled on the main thread, so
        // updateList can touch the adapter and views; the subscription is kept in
        // compositeDisposable.
        compositeDisposable.add(deviceAPI.getTaskList(map).subscribeOn(Schedulers.io()).observeOn(AndroidSchedulers.mainThread())
                .subscribe(ocResponse -> {
                    if (ocResponse.getCode() == 0) {
                        updateList(ocResponse.getData());
                    }
                }, (error) -> {
                    error.printStackTrace();
                }));
    }

    /**
     * Sorts by state: -1 is failed, 0 to 2 are processing, 3 and 4 are completed, and any other
     * state is left out of every list, including All. They are cleared here, when each reply
     * lands, so two requests in flight at once don't add the same tasks twice.
     */
    private void updateList(List<OtherTransferElement> data) {
        allList.clear();
        failedList.clear();
        completedList.clear();
        processingList.clear();
        for (OtherTransferElement element : data) {
            switch (element.getState()) {
                case -1:
                    failedList.add(element);
                    break;
                case 0:
                case 1:
                case 2:
                    processingList.add(element);
                    break;
                case 3:
                case 4:
                    completedList.add(element);
                    break;
            }
        }
        // All is built in processing, completed, failed order, not reply order: a reply with
        // states 1, -1, 3 shows under All as 1, 3, -1.
        allList.addAll(processingList);
        allList.addAll(completedList);
        allList.addAll(failedList);
        transList.clear();
        // While curTagTv is null none of these match and transList stays empty.
        if (curTagTv == tagAll) {
            transList.addAll(allList);
        } else if (curTagTv == tagProcessing) {
            transList.addAll(processingList);
        } else if (curTagTv == tagCompleted) {
            transList.addAll(completedList);
        } else if (curTagTv == tagFailed) {
            transList.addAll(failedList);
        }
        mAdapter.notifyDataSetChanged();
        // getString needs an attached fragment, so the labels change only while it is added; the
        // All tab's label is never set here.
        if (isAdded()) {
            tagProcessing.setText(String.format(getString(R.string.trans_fmt_processing), processingList.size()));
            tagCompleted.setText(String.format(getString(R.string.trans_fmt_completed), completedList.size()));
            tagFailed.setText(String.format(getString(R.string.trans_fmt_failed), failedList.size()));
        }
    }

    private void showDeleteDialog(int position) {
        // The element is captured now, so a poll that refills transList before the user confirms
        // does not change which task the command targets.
        OtherTransferElement element = transList.get(position);
        if (element == null)
            return;
        int title = R.string.tip_delete_transfer_record;
        // States 0 and 1 get the cancel title and later the cancel command; every other state gets
        // delete, including state 2, which is listed under processing.
        if (element.getState() == 0 || element.getState() == 1) {
            title = R.string.tip_cancel_transfer_task;
        }
        new LenovoDialog.Builder(mActivity)
                .title(title)
                .positive(R.string.confirm).onPositive(new LenovoDialog.SingleButtonCallback() {
                    @Override
                    public void onClick(@NonNull LenovoDialog dialog, @NonNull DialogAction which) {
                        dialog.dismiss();
                        // The list is new, so it holds just this one pid when it is sent.
                        List<String> pids = new ArrayList<>();
                        if (element.getState() == 0 || element.getState() == 1) {
                            if (!EmptyUtils.isEmpty(pids)) {
                                pids.clear();
                            }
                            pids.add(element.getPid());
                            deleteRecord(pids, "cancel");
                        } else {
                            if (!EmptyUtils.isEmpty(pids)) {
                                pids.clear();
                            }
                            pids.add(element.getPid());
                            deleteRecord(pids, "delete");
                        }
                    }
                }).negative(R.string.cancel).show();
    }

    /**
     * Sends pid as a list and cmd as the string chosen in showDeleteDialog; on code 0 it shows the
     * success toast and fetches again at once rather than waiting for the next poll.
     */
    private void deleteRecord(List<String> pids, String cmd) {
        Map<String,Object> paramMap = new HashMap<>();
        paramMap.put("pid",pids);
        paramMap.put("cmd",cmd);
        DeviceAPI deviceAPI = RetrofitManager.getDeviceRetrofit(DeviceAPI.class);
        // observeOn is placed before subscribeOn, but the request still subscribes on io and the
        // reply still arrives on the main thread.
        compositeDisposable.add(deviceAPI.manageTask(paramMap).observeOn(AndroidSchedulers.mainThread()).subscribeOn(Schedulers.io()).subscribe(respon->{
            if (respon.getCode() == 0){
                ToastHelper.showToast(R.string.tip_delete_success);
                getOtherTransList();
            }else {
                // Nonzero codes and request errors both show a message built by HttpErrorNo.
                ToastHelper.showToast(HttpErrorNo.getErrorMsg(respon.getCode(),respon.getMsg()));
            }
        },(error)->{
            ToastHelper.showToast(HttpErrorNo.getErrorMsg(error));
        }));
    }
}
