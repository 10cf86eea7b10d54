/*
 * Lists download transfers for either normal or safe-box storage, with tabs that filter all,
 * in-progress, completed and failed entries. In-progress entries come from the DownloadManager
 * chosen by the isSafebox argument. Completed and failed entries come from TransferHistory rows in
 * the database. updateDownloadList merges both sources about once a second through a
 * self-rescheduling handler runnable, which is restarted on each tab change and in onResume and
 * stopped in onPause and onDestroyView. downloadList backs the adapter and holds only the subset
 * for the selected tab in curTagTv. A long press deletes a record or cancels a task after
 * confirmation, and tapping the status icon resumes, retries or pauses the transfer.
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
import com.valmevan.lestorage.model.device.bean.OneOSFile;
import com.valmevan.lestorage.model.transfer.DownloadElement;
import com.valmevan.lestorage.model.transfer.DownloadManager;
import com.valmevan.lestorage.model.transfer.TransferElement;
import com.valmevan.lestorage.model.transfer.TransferRecord;
import com.valmevan.lestorage.model.transfer.TransferState;
import com.valmevan.lestorage.repository.database.bean.TransferHistory;
import com.valmevan.lestorage.repository.database.dao.TransferHistoryDao;
import com.valmevan.lestorage.repository.database.dao.TransferTempDao;
import com.valmevan.lestorage.service.FusionService;
import com.valmevan.lestorage.ui.BaseActivity;
import com.valmevan.lestorage.ui.BaseFragment;
import com.valmevan.lestorage.utils.ClickUtils;
import com.valmevan.lestorage.widget.TagTextView;
import com.valmevan.lestorage.widget.toast.ToastHelper;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.List;

/**
 * 下载传输列表界面
 */
public class DownloadTransFmt extends BaseFragment implements View.OnClickListener {
    private static final long REFRESH_INTERVAL = 1000L; // 刷新间隔（毫秒）

    private final String TAG = "DownloadTransFmt";

    /**
     * Set from the fragment arguments in onCreate. It chooses between the box manager and the
     * normal manager and is passed as the safe-box filter to the history query.
     */
    private boolean isSafebox = false;
    private View view;
    private DownloadManager downloadManager;

    /**
     * curTagTv is compared by identity in updateDownloadList to pick the sublist. While it is
     * still null, downloadList stays empty.
     */
    private TagTextView tagAll, tagProcessing, tagCompleted, tagFailed, curTagTv;
    private RecyclerView mRecyclerView;
    private TransferAdapter mAdapter;

    /**
     * This is the adapter's backing list. It is cleared and refilled in place on every refresh
     * with the entries for the selected tab.
     */
    private ArrayList<TransferElement> downloadList = new ArrayList<>();
    /**
     * These four lists are cleared and rebuilt on each refresh, and downloadList is filled by
     * copying one of them.
     */
    private ArrayList<TransferElement> allList = new ArrayList<>();
    private ArrayList<TransferElement> failedList = new ArrayList<>();
    private ArrayList<TransferElement> completedList = new ArrayList<>();
    private ArrayList<TransferElement> processingList = new ArrayList<>();

    private Handler handler = new Handler();
    private Runnable refreshRunnable;

    private final WeakReference<DownloadTransFmt> weakThis = new WeakReference<>(this);

    /**
     * Passing the flag through the arguments Bundle lets it survive fragment recreation, since
     * Android restores arguments.
     */
    public static DownloadTransFmt newInstance(boolean isSafebox) {

        DownloadTransFmt fragment = new DownloadTransFmt();
        Bundle args = new Bundle();
        args.putBoolean("isSafebox", isSafebox);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onAttach(@NonNull Context context) {
        super.onAttach(context);
        mActivity = (BaseActivity) context;
    }

    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        view = inflater.inflate(R.layout.fmt_trans_upload, container, false);
        initView();
        initAdapter();
        // Selecting the All tab here also starts the refresh loop, and onResume restarts it
        // afterwards.
        handleTagClick(tagAll);
        return view;
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        if (getArguments() != null) {
            // Defaults to normal storage when the arguments lack the key.
            isSafebox = getArguments().getBoolean("isSafebox", false);
        }

        // The manager is chosen by mode. With no service it stays null until
        // resolveDownloadManager finds the service later.
        FusionService service = MyApplication.getService();
        if (service != null) {
            if (isSafebox) {
                downloadManager = service.getDownloadBoxManager();
            } else {
                downloadManager = service.getDownloadManager();
            }
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        startRefreshTimer();
    }

    @Override
    public void onPause() {
        super.onPause();
        stopRefreshTimer();
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        stopRefreshTimer();
    }

    private void startRefreshTimer() {
        stopRefreshTimer(); // 确保之前的定时器已停止
        refreshRunnable = new Runnable() {
            @Override
            public void run() {
                DownloadTransFmt fragment = weakThis.get();
                if (fragment != null && fragment.isAdded()) {
                    // Each tick reloads both the manager's active list and the database history
                    // for the current tab.
                    fragment.updateDownloadList();
                    handler.postDelayed(this, REFRESH_INTERVAL);
                }
            }
        };
        // Because this post runs after the calling method returns, handleTagClick has already set
        // curTagTv when the first refresh reads it.
        handler.postDelayed(refreshRunnable, 0); // 立即启动刷新
    }

    /**
     * Fetches the manager lazily for the case where the service was not yet available in onCreate.
     * It returns null while the service is still missing, and callers then skip manager work.
     */
    private DownloadManager resolveDownloadManager() {
        if (downloadManager == null) {
            FusionService service = MyApplication.getService();
            if (service != null) {
                downloadManager = isSafebox ? service.getDownloadBoxManager() : service.getDownloadManager();
            }
        }
        return downloadManager;
    }

    private void stopRefreshTimer() {
        if (handler != null && refreshRunnable != null) {
            handler.removeCallbacks(refreshRunnable);
        }
    }

    private void initView() {
        initTaskTab();
    }

    /**
     * 设置全部/进行中/已完成/失败的tag
     */
    private void initTaskTab() {

        tagAll = $(view, R.id.tag_all);
        tagProcessing = $(view, R.id.tag_processing);
        tagCompleted = $(view, R.id.tag_completed);
        tagFailed = $(view, R.id.tag_failed);
        // Only the All tab goes through onClick, with its click debounce and extra
        // notifyDataSetChanged. The other three tabs call handleTagClick directly.
        tagAll.setOnClickListener(this);
        tagProcessing.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {

                handleTagClick(tagProcessing);
            }
        });

        tagCompleted.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                handleTagClick(tagCompleted);
            }
        });
        tagFailed.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                handleTagClick(tagFailed);
            }
        });

    }

    /**
     * 处理tag点击逻辑
     *
     * @param tagTv tag
     */
    private void handleTagClick(TagTextView tagTv) {

        // 停止计时器
        stopRefreshTimer();
        // 启动计时器
        startRefreshTimer();

        // The list itself is not filtered here. The refresh posted by startRefreshTimer applies
        // this tab on the next looper turn.
        curTagTv = tagTv;

        TagTextView[] textViews = {tagAll, tagProcessing, tagCompleted, tagFailed};
        for (TagTextView tag : textViews) {

            // Every tab except the chosen one is deselected, so exactly one tab stays selected.
            if (tag != tagTv) {
                tag.setSelected(false);
            }
        }
        tagTv.setSelected(true);

    }

    private void initAdapter() {
        mRecyclerView = $(view, R.id.recycler_view);
        mRecyclerView.setLayoutManager(new LinearLayoutManager(mActivity));
        mAdapter = new TransferAdapter(mActivity, downloadList);
        mRecyclerView.setAdapter(mAdapter);

        mAdapter.setOnItemLongClickListener(new BaseQuickAdapter.OnItemLongClickListener<TransferElement>() {

            @Override
            public boolean onLongClick(@NonNull BaseQuickAdapter<TransferElement, ?> baseQuickAdapter, @NonNull View view, int i) {
                // Position i indexes downloadList, which holds the tab currently shown.
                showDeleteDialog(i);
                return false;
            }
        });

        mAdapter.addOnItemChildClickListener(R.id.icon_status, new BaseQuickAdapter.OnItemChildClickListener<TransferElement>() {

            @Override
            public void onItemClick(@NonNull BaseQuickAdapter<TransferElement, ?> baseQuickAdapter, @NonNull View view, int i) {

                manageTask(i);
            }
        });

    }

    @Override
    public void onClick(View view) {
        if (!ClickUtils.isNormalClick()) {
            return;
        }

        if (view.getId() == R.id.tag_all) {
            handleTagClick(tagAll);
        } else if (view.getId() == R.id.tag_processing) {
            handleTagClick(tagProcessing);
        } else if (view.getId() == R.id.tag_completed) {
            handleTagClick(tagCompleted);
        } else if (view.getId() == R.id.tag_failed) {
            handleTagClick(tagFailed);
        }
        // Until the posted refresh runs, this redraw still shows the items of the previous tab.
        mAdapter.notifyDataSetChanged();
    }

    /**
     * 更新所有任务列表
     */
    private void updateDownloadList() {

        allList.clear();
        failedList.clear();
        completedList.clear();
        processingList.clear();

        // resolveDownloadManager sets the field as a side effect, so the field read after the
        // check is the resolved manager. With no manager, the in-progress list is empty.
        List<DownloadElement> elements = resolveDownloadManager() != null ? downloadManager.getTransferList() : new ArrayList<DownloadElement>();
        // Every element the manager reports counts as in progress, whatever its state, including
        // paused or failed ones.
        processingList.addAll(elements);

        // History is filtered by the logged-in user's uid, the current device's sn and isSafebox.
        List<TransferHistory> records = TransferHistoryDao.all(LoginManage.getInstance().getUserInfo().getUid(),
                LoginManage.getInstance().getDeviceInfo().getSn(),
                TransferHistoryDao.getTransferType(true), true, isSafebox);
        for (TransferHistory record : records) {

            TransferRecord transferRecord = new TransferRecord(record);
            // Records in any state other than FAILED or COMPLETE go into neither list, so they
            // also never reach allList.
            if (transferRecord.getState().equals(TransferState.FAILED)) {
                failedList.add(transferRecord);
            } else if (transferRecord.getState().equals(TransferState.COMPLETE)) {
                completedList.add(transferRecord);
            }
        }

        // All is ordered in-progress, then completed, then failed. For example, with 2 active
        // tasks, 3 completed records and 1 failed record, All shows 6 rows in that order, and the
        // tab labels show 2, 3 and 1.
        allList.addAll(processingList);
        allList.addAll(completedList);
        allList.addAll(failedList);

        downloadList.clear();
        if (curTagTv == tagAll) {
            downloadList.addAll(allList);
        } else if (curTagTv == tagProcessing) {
            downloadList.addAll(processingList);
        } else if (curTagTv == tagCompleted) {
            downloadList.addAll(completedList);
        } else if (curTagTv == tagFailed) {
            downloadList.addAll(failedList);
        }

        mAdapter.notifyDataSetChanged();

        // getString needs an attached fragment, so the tab counts are updated only while the
        // fragment is added.
        if (isAdded()) {
            tagProcessing.setText(String.format(getString(R.string.trans_fmt_processing), processingList.size()));
            tagCompleted.setText(String.format(getString(R.string.trans_fmt_completed), completedList.size()));
            tagFailed.setText(String.format(getString(R.string.trans_fmt_failed), failedList.size()));
        }
    }

    private void showDeleteDialog(int position) {

        // The element is captured when the dialog opens, so the confirm action acts on that
        // element even if a refresh has since changed downloadList.
        TransferElement playElement = downloadList.get(position);
        int title = playElement.isRecord() ? R.string.tip_delete_transfer_record : R.string.tip_delete_transfer_task;

        new LenovoDialog.Builder(mActivity).title(title).positive(R.string.confirm).onPositive(new LenovoDialog.SingleButtonCallback() {
            @Override
            public void onClick(@NonNull LenovoDialog dialog, @NonNull DialogAction which) {
                dialog.dismiss();

                // A history record is removed by id. A live task instead has its history row and
                // temp row removed by source and destination path, and its download is cancelled
                // by source path. The list itself updates on the next refresh tick.
                if (playElement.isRecord()) {
                    TransferHistoryDao.remove(playElement.getId());
                } else {
                    String userId = LoginManage.getInstance().getUserInfo().getUid();
                    String deviceId = LoginManage.getInstance().getDeviceInfo().getSn();
                    TransferHistoryDao.remove(userId, deviceId, playElement.getSrcPath(), playElement.getToPath());
                    downloadManager.cancel(playElement.getSrcPath());
                    TransferTempDao.remove(userId, deviceId, playElement.getSrcPath(), playElement.getToPath());
                }
                ToastHelper.showToast(R.string.tip_delete_success);
            }
        }).negative(R.string.cancel).show();
    }

    private void manageTask(int index) {
        TransferElement element = downloadList.get(index);
        Log.d("manageTask", "element :" + element);
        if (resolveDownloadManager() == null) {
            return;
        }
        // PAUSE resumes and FAILED re-enqueues through retryTask. Any other state pauses the
        // download by its source path.
        if (element.getState() == TransferState.PAUSE) {
            downloadManager.resume(element.getSrcPath());
        } else if (element.getState() == TransferState.FAILED) {
            retryTask(element);
        } else {
            downloadManager.pause(element.getSrcPath());
        }
        // Refreshing right away updates the status icon without waiting for the next timer tick.
        this.updateDownloadList();
    }

    private void retryTask(TransferElement element) {

        // The failed history row is dropped first, so after the refresh the item no longer appears
        // under Failed.
        TransferHistoryDao.remove(LoginManage.getInstance().getUserInfo().getUid(), LoginManage.getInstance().getDeviceInfo().getSn(), element.getSrcPath(), element.getToPath());

        // A fresh OneOSFile is built from the old element's source path, name and size and
        // enqueued to the same destination path.
        OneOSFile downloadFile = new OneOSFile();
        downloadFile.setPath(element.getSrcPath());
        downloadFile.setName(element.getSrcName());
        downloadFile.setSize(element.getSize());
        DownloadElement downloadElement = new DownloadElement(downloadFile, element.getToPath());
        downloadManager.enqueue(downloadElement);
    }

}
