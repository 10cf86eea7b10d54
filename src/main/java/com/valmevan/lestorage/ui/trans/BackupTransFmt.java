/*
 * Shows the album, video and document backup tasks in a list that refreshes once a second while
 * the fragment is resumed. onCreate reads the FusionService from the application, and onCreateView
 * binds a BackupTaskAdapter to mBackupTaskList. Each tick of a self-rescheduling handler runnable
 * calls updateTaskList, which rebuilds that list in place. The runnable is started in onResume and
 * removed in onPause and onDestroyView. Tapping an item's status icon pauses or continues that
 * backup type through the service.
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
import com.valmevan.lestorage.MyApplication;
import com.valmevan.lestorage.R;
import com.valmevan.lestorage.model.LoginManage;
import com.valmevan.lestorage.model.adapter.BackupTaskAdapter;
import com.valmevan.lestorage.model.backup.BackupType;
import com.valmevan.lestorage.model.transfer.TransferState;
import com.valmevan.lestorage.repository.database.bean.BackupSettings;
import com.valmevan.lestorage.repository.database.bean.BackupTask;
import com.valmevan.lestorage.service.FusionService;
import com.valmevan.lestorage.ui.BaseActivity;
import com.valmevan.lestorage.ui.BaseFragment;
import com.valmevan.lestorage.utils.ClickUtils;

import java.lang.ref.WeakReference;
import java.util.ArrayList;

public class BackupTransFmt extends BaseFragment implements View.OnClickListener {
    private static final long REFRESH_INTERVAL = 1000L; // 刷新间隔（毫秒）

    private final String TAG = "BackupTransFmt";

    public static BackupTransFmt newInstance() {
        return new BackupTransFmt();
    }

    private View view;

    private RecyclerView mRecyclerView;
    private BackupTaskAdapter mAdapter;
    private FusionService service;
    /**
     * The adapter is built over this same list object, and updateTaskList clears and refills it in
     * place before calling notifyDataSetChanged.
     */
    private ArrayList<BackupTask> mBackupTaskList = new ArrayList<>();
    /**
     * The no-argument Handler binds to the looper of the thread that constructs the fragment, so
     * the refresh runnable runs on that thread.
     */
    private Handler handler = new Handler();
    private Runnable refreshRunnable;

    /**
     * The refresh runnable reads the fragment through this reference and stops rescheduling once
     * it is cleared or the fragment is no longer added.
     */
    private final WeakReference<BackupTransFmt> weakThis = new WeakReference<>(this);

    @Override
    public void onAttach(@NonNull Context context) {
        super.onAttach(context);
        // The cast throws ClassCastException if the host context is not a BaseActivity.
        mActivity = (BaseActivity) context;
    }

    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        view = inflater.inflate(R.layout.layout_recyclerview_content, container, false);
        initView();
        return view;
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Read only once here; while it is null, updateTaskList returns without touching the list.
        service = MyApplication.getService();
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
        // Removing any pending runnable first keeps a second onResume from starting a second
        // parallel refresh loop.
        stopRefreshTimer(); // 确保之前的定时器已停止
        refreshRunnable = new Runnable() {
            @Override
            public void run() {
                BackupTransFmt fragment = weakThis.get();
                if (fragment != null && fragment.isAdded()) {
                    fragment.updateTaskList();
                    // The runnable re-posts itself only after a successful check, so the loop ends
                    // on its own once the fragment is detached.
                    handler.postDelayed(this, REFRESH_INTERVAL);
                }
            }
        };
        // A zero delay makes the first refresh run on the next looper turn instead of waiting a
        // full interval.
        handler.postDelayed(refreshRunnable, 0); // 立即启动刷新
    }

    private void stopRefreshTimer() {
        // refreshRunnable is still null if the timer was never started, for example when onPause
        // arrives before any onResume.
        if (handler != null && refreshRunnable != null) {
            handler.removeCallbacks(refreshRunnable);
        }
    }

    private void initView() {

        mRecyclerView = $(view, R.id.recycler_view);
        mRecyclerView.setLayoutManager(new LinearLayoutManager(mActivity));
        mAdapter = new BackupTaskAdapter(mActivity, mBackupTaskList);
        mRecyclerView.setAdapter(mAdapter);

        mAdapter.addOnItemChildClickListener(R.id.icon_status, new BaseQuickAdapter.OnItemChildClickListener<BackupTask>() {

            @Override
            public void onItemClick(@NonNull BaseQuickAdapter<BackupTask, ?> baseQuickAdapter, @NonNull View view, int i) {

                BackupTask element = mAdapter.getItem(i);

                // Only PAUSE leads to continueBackup; every other state, whether running or
                // finished, sends pauseBackup for that backup type.
                if (element.getState() == TransferState.PAUSE) {
                    service.continueBackup(element.getType());
                } else {
                    service.pauseBackup(element.getType());
                }
            }
        });

    }

    @Override
    public void onClick(View view) {
        if (!ClickUtils.isNormalClick()) {
            return;
        }

    }

    /**
     * 更新任务列表
     */
    private void updateTaskList() {

        // Without a service or a logged-in user, the list keeps whatever the previous refresh put
        // there.
        if(service == null || !LoginManage.getInstance().isLogin()){
            return;
        }

        // The list is rebuilt in the fixed order album, video, document, and each entry is added
        // only if its auto-backup flag is on and the service returns a task. For example, with
        // video off and both other tasks present, the result is [album, doc].
        mBackupTaskList.clear();
        BackupSettings setting = LoginManage.getInstance().getBackupSettings();
        if (setting.getAutoBackupAlbum()) {
            // 相册备份任务
            BackupTask element = service.getBackupTask(BackupType.ALBUM);
            if (element != null) {
                mBackupTaskList.add(element);
            }
        }
        if (setting.getAutoBackupVideo()) {
            // 视频备份任务
            BackupTask element = service.getBackupTask(BackupType.VIDEO);
            if (element != null) {
                mBackupTaskList.add(element);
            }
        }
        if (setting.getAutoBackupDoc()) {
            // 文档备份任务
            BackupTask element = service.getBackupTask(BackupType.DOC);
            if (element != null) {
                mBackupTaskList.add(element);
            }
        }

        Log.d(TAG, "updateTaskList: " + mBackupTaskList.toString());
        // A full rebind is used because the whole list was rebuilt.
        mAdapter.notifyDataSetChanged();
    }
}
