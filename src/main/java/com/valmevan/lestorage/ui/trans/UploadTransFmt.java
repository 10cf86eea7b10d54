/*
 * Shows the upload transfer list in a fragment with four filter tabs: all, processing, completed
 * and failed. While the fragment is resumed, a Handler-posted runnable rebuilds the lists about
 * once a second. In-flight tasks come from the upload manager picked in onCreate, which is the
 * safe-box one or the regular one depending on the "isSafebox" argument. Completed and failed
 * items come from the transfer history table. The selected tab, held in curTagTv, decides which
 * list is copied into uploadList, the list handed to the adapter; long-pressing a row deletes or
 * cancels it, and tapping its status icon pauses, resumes or retries it.
 */
package com.valmevan.lestorage.ui.trans;

import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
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
import com.valmevan.lestorage.MyApplication;
import com.valmevan.lestorage.R;
import com.valmevan.lestorage.model.LoginManage;
import com.valmevan.lestorage.model.adapter.TransferAdapter;
import com.valmevan.lestorage.model.transfer.TransferElement;
import com.valmevan.lestorage.model.transfer.TransferRecord;
import com.valmevan.lestorage.model.transfer.TransferState;
import com.valmevan.lestorage.model.transfer.UploadElement;
import com.valmevan.lestorage.model.transfer.UploadManager;
import com.valmevan.lestorage.repository.database.bean.TransferHistory;
import com.valmevan.lestorage.repository.database.dao.TransferHistoryDao;
import com.valmevan.lestorage.repository.database.dao.TransferTempDao;
import com.valmevan.lestorage.service.FusionService;
import com.valmevan.lestorage.ui.BaseActivity;
import com.valmevan.lestorage.ui.BaseFragment;
import com.valmevan.lestorage.utils.ClickUtils;
import com.valmevan.lestorage.utils.EmptyUtils;
import com.valmevan.lestorage.widget.TagTextView;
import com.valmevan.lestorage.widget.toast.ToastHelper;

import java.io.File;
import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.List;

/**
 * @Description: 上传传输列表
 */
public class UploadTransFmt extends BaseFragment implements View.OnClickListener {

    private final String TAG = "UploadTransFmt";
    /**
     * Set once in onCreate from the application service; it stays null when
     * MyApplication.getService() returns null, and manageTask returns early in that case.
     */
    private UploadManager uploadManager;
    private View view;

    // 当前显示的上传任务列表
    private ArrayList<TransferElement> uploadList = new ArrayList<>();
    // 所有上传任务列表
    private ArrayList<TransferElement> allList = new ArrayList<>();
    // 上传失败任务列表
    private ArrayList<TransferElement> failedList = new ArrayList<>();
    // 上传完成任务列表
    private ArrayList<TransferElement> completedList = new ArrayList<>();
    // 正在处理任务列表
    private ArrayList<TransferElement> processingList = new ArrayList<>();

    // 所有标签
    private TagTextView tagAll;
    // 正在处理标签
    private TagTextView tagProcessing;
    // 完成标签
    private TagTextView tagCompleted;
    // 失败标签
    private TagTextView tagFailed;
    // 当前选中标签
    private TagTextView curTagTv;

    private RecyclerView mRecyclerView;

    private TransferAdapter mAdapter;

    /**
     * Bound to the looper of the thread that constructs the fragment; it is used only to post and
     * remove the refresh runnable.
     */
    private Handler handler = new Handler();

    private boolean isSafebox;

    /**
     * The refresh loop currently scheduled, kept so stopRefreshTimer can remove that exact
     * instance.
     */
    private Runnable  refreshRunnable ;

    /**
     * Milliseconds between refreshes after the first one, which runs 100 ms after the loop starts.
     */
    private static final long REFRESH_INTERVAL = 1000;
    /**
     * The refresh runnable reaches the fragment through this reference and stops rescheduling once
     * it is gone or no longer added.
     */
    private final WeakReference<UploadTransFmt> weakThis = new WeakReference<>(this);


    /**
     * Puts the flag in the argument bundle rather than a field, so it is still there when the
     * fragment is recreated and onCreate reads it back.
     */
    public static UploadTransFmt newInstance(boolean isSafebox) {
        UploadTransFmt uploadTransFmt = new UploadTransFmt();
        Bundle bundle = new Bundle();
        bundle.putBoolean("isSafebox", isSafebox);
        uploadTransFmt.setArguments(bundle);
        return uploadTransFmt;
    }

    @Override
    public void onAttach(@NonNull Context context) {
        super.onAttach(context);
        // A host that is not a BaseActivity throws ClassCastException here.
        mActivity = (BaseActivity) context;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        view = inflater.inflate(R.layout.fmt_trans_upload, container, false);
        // Tags and adapter must exist before handleTagClick, which selects a tag and starts the
        // refresh loop; choosing tagAll first makes the first refresh show every item.
        initView();
        initAdapter();
        handleTagClick(tagAll);
        return view;
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (getArguments() != null) {
            // Without an argument bundle isSafebox keeps its default of false, so the regular
            // upload manager is used.
            isSafebox = getArguments().getBoolean("isSafebox", false);
        }
        FusionService fusionService = MyApplication.getService();
        if (fusionService != null) {
            if (isSafebox){
                uploadManager = fusionService.getUploadBoxManager();
            }else{
                uploadManager = fusionService.getUploadManager();
            }
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        // Refreshing runs only between onResume and onPause, so a hidden fragment stops querying
        // the manager and the database.
        startRefreshTimer();
    }

    @Override
    public void onPause() {
        super.onPause();
        stopRefreshTimer();
    }

    private void startRefreshTimer() {
        // Cancels any pending loop first, so two loops never run at once.
        stopRefreshTimer();
        refreshRunnable = new Runnable() {
            @Override
            public void run() {
                UploadTransFmt fragment = weakThis.get();
                // If the fragment is detached at a tick, the loop ends without re-posting and only
                // onResume or a tab click starts it again.
                if (fragment != null&& fragment.isAdded()){
                    fragment.updateUploadList();
                    handler.postDelayed(this, REFRESH_INTERVAL);
                }
            }
        };
        handler.postDelayed(refreshRunnable, 100);
    }

    private void stopRefreshTimer() {
        // Does nothing before the first start, when refreshRunnable is still null.
        if (handler != null && refreshRunnable != null) {
            handler.removeCallbacks(refreshRunnable);
        }
    }

    private void initView() {

        tagAll =  $(view, R.id.tag_all);
        tagProcessing =  $(view, R.id.tag_processing);
        tagCompleted =  $(view, R.id.tag_completed);
        tagFailed =  $(view, R.id.tag_failed);

        // tagAll goes through this fragment's onClick, which drops clicks within 500 ms of the
        // previous one and notifies the adapter; the other three tags call handleTagClick
        // directly.
        tagAll.setOnClickListener(this);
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

    private void handleTagClick(TagTextView tagTextView){
        // Restarting the loop makes the newly chosen filter show within 100 ms instead of waiting
        // up to a full interval.
        stopRefreshTimer();
        startRefreshTimer();
        curTagTv = tagTextView;
        // Leaves exactly the chosen tag selected; curTagTv is what updateUploadList compares
        // against to pick the list.
        for (TagTextView iv : new TagTextView[] {tagAll, tagProcessing, tagCompleted, tagFailed}) {
            if (iv != tagTextView) {
                iv.setSelected(false);
            }
        }
        tagTextView.setSelected(true);
    }

    private void initAdapter() {
        mRecyclerView =  $(view, R.id.recycler_view);
        mRecyclerView.setLayoutManager(new LinearLayoutManager(mActivity));
        // Positions reported by both listeners below index uploadList, so they stay valid only
        // until the next rebuild.
        mAdapter = new TransferAdapter(mActivity, uploadList);
        mRecyclerView.setAdapter(mAdapter);
        mAdapter.setOnItemLongClickListener(new BaseQuickAdapter.OnItemLongClickListener<TransferElement>() {
            @Override
            public boolean onLongClick(@NonNull BaseQuickAdapter<TransferElement, ?> adapter, @NonNull View view, int position) {
                showDeleteDialog(position);
                return false;
            }
        });
        mAdapter.addOnItemChildClickListener(R.id.icon_status, new BaseQuickAdapter.OnItemChildClickListener<TransferElement>() {
            @Override
            public void onItemClick(@NonNull BaseQuickAdapter<TransferElement, ?> adapter, @NonNull View view, int position) {
                manageTask(position);
            }
        });
    }

    /**
     * Only tagAll registers this listener, so its first branch is the one normally taken.
     */
    @Override
    public void onClick(View v) {
        if (!ClickUtils.isNormalClick()) return;
        if (v.getId() == R.id.tag_all) {
            handleTagClick(tagAll);
        } else if (v.getId() == R.id.tag_processing) {
            handleTagClick(tagProcessing);
        } else if (v.getId() == R.id.tag_completed) {
            handleTagClick(tagCompleted);
        } else if (v.getId() == R.id.tag_failed) {
            handleTagClick(tagFailed);
        }
        // Redraws the current rows; the rows for the new tag are filled in on the next refresh
        // tick.
        mAdapter.notifyDataSetChanged();
    }

    // 更新上传列表
    private void updateUploadList() {
        allList.clear();
        failedList.clear();
        completedList.clear();
        processingList.clear();

        if (uploadManager != null) {
            // The cast requires the manager to return an ArrayList; any other List type throws
            // ClassCastException.
            ArrayList<UploadElement> transferList = (ArrayList<UploadElement>) uploadManager.getTransferList();
            processingList.addAll(transferList);
        }

        // Only history of the logged-in user's uid and the current device's sn is read, filtered
        // by safe-box mode.
        List<TransferHistory> historyList = TransferHistoryDao.all(LoginManage.getInstance().getUserInfo().getUid(),
                LoginManage.getInstance().getDeviceInfo().getSn(),
                TransferHistoryDao.getTransferType(false),
                true, isSafebox);

        for (TransferHistory record : historyList) {
            TransferRecord transferRecord = new TransferRecord(record);
            if (transferRecord.getState().equals(TransferState.FAILED)) {
                failedList.add(transferRecord);
            } else if (transferRecord.getState().equals(TransferState.COMPLETE)) {
                completedList.add(transferRecord);
            }
        }
        allList.addAll(processingList);
        allList.addAll(completedList);
        allList.addAll(failedList);
        uploadList.clear();
        // If curTagTv is still null no branch matches and uploadList stays empty.
        if (curTagTv == tagAll) {
            uploadList.addAll(allList);
        } else if (curTagTv == tagProcessing) {
            uploadList.addAll(processingList);
        } else if (curTagTv == tagCompleted) {
            uploadList.addAll(completedList);
        } else if (curTagTv == tagFailed) {
            uploadList.addAll(failedList);
        }
        mAdapter.notifyDataSetChanged();
        // getString needs the fragment attached to a context, so the tab counts are updated only
        // while it is added.
        if (isAdded()){
            tagProcessing.setText(String.format(getString(R.string.trans_fmt_processing), processingList.size()));
            tagCompleted.setText(String.format(getString(R.string.trans_fmt_completed), completedList.size()));
            tagFailed.setText(String.format(getString(R.string.trans_fmt_failed), failedList.size()));
        }
    }

    // 删除任务对话框
    private void showDeleteDialog(int position) {
        // The element is captured when the dialog opens, so a refresh that reorders uploadList
        // before confirmation does not change which item is deleted.
        final TransferElement element = uploadList.get(position);
        int titleId = element.isRecord() ? R.string.tip_delete_transfer_record : R.string.tip_delete_transfer_task;
        new LenovoDialog.Builder(mActivity)
                .title(titleId)
                .positive(R.string.confirm)
                .onPositive(new LenovoDialog.SingleButtonCallback() {
                    @Override
                    public void onClick(LenovoDialog dialog, DialogAction action) {
                        dialog.dismiss();
                        // A history record is removed by its id; a live task has its history row
                        // removed by uid, sn and both paths, is cancelled, and then has its
                        // temp-table row removed.
                        if (element.isRecord()) {
                            TransferHistoryDao.remove(element.getId());
                        } else {
                            String uid = LoginManage.getInstance().getUserInfo().getUid();
                            String sn = LoginManage.getInstance().getDeviceInfo().getSn();
                            TransferHistoryDao.remove(uid, sn,element.getSrcPath(), element.getToPath());
                            // A pid, when present, identifies the task; otherwise the source path
                            // does.
                            if (EmptyUtils.isEmpty(element.getPid())){
                                uploadManager.cancel(element.getSrcPath());
                            }else{
                                uploadManager.cancelByPid(element.getPid());
                            }
                            // 清除缓存临时表
                            TransferTempDao.remove(uid, sn,element.getSrcPath(), element.getToPath());
                        }
                        ToastHelper.showToast(R.string.tip_delete_success);
                    }
                })
                .negative(R.string.cancel)
                .show();
    }

    // 管理任务（暂停、继续、重试）
    private void manageTask(int position) {
        TransferElement element = uploadList.get(position);
        Log.d("manageTask", "element :" + element);
        if (uploadManager == null) {
            return;
        }
        String pid = element.getPid();
        // PAUSE resumes the task, FAILED re-enqueues it, and any other state, such as a running
        // task, pauses it.
        if (element.getState() == TransferState.PAUSE) {
            if (EmptyUtils.isEmpty(pid)) {
                uploadManager.resume(element.getSrcPath());
            }else{
                uploadManager.resumeByPid(pid);
            }

        } else if (element.getState() == TransferState.FAILED) {
            retryTask(element);
        } else {
            if (EmptyUtils.isEmpty(pid)) {
                uploadManager.pause(element.getSrcPath());
            }else{
                uploadManager.pauseByPid(pid);
            }
        }
        // Refreshes at once so the status icon changes without waiting for the next tick.
        updateUploadList();
    }

    // 重试上传任务
    private void retryTask(TransferElement history) {
        // Deletes the failed history row matching uid, sn and both paths, then queues a new
        // UploadElement for the same source file and target, so the failed row disappears from the
        // failed list.
        TransferHistoryDao.remove(
                LoginManage.getInstance().getUserInfo().getUid(),
                LoginManage.getInstance().getDeviceInfo().getSn(),
                history.getSrcPath(),
                history.getToPath());
        UploadElement element = new UploadElement(new File(history.getSrcPath()), history.getToPath());
        uploadManager.enqueue(element);
    }

}
