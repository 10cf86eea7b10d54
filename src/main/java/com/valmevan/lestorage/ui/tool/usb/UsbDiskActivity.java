/*
 * Shows the volumes of an SD card or USB disk on the device and lets an admin turn automatic
 * backup to the NAS on or off, watch its progress, pause or resume it, and unmount the storage.
 * The "area" extra read in initView decides the labels, the sync id sent with every backup request
 * and the file type passed on when a volume is opened. onResume reloads the volume list and starts
 * a status check every 2 seconds, and onPause stops it. The switch calls createBackup or
 * deleteBackup, and each reply of getStatus sets the switch, the status panel and the retry icon.
 * The adapter shares spaceInfoList, the current polling run is kept in runnable, and the last task
 * reported is kept in backupTask.
 */
package com.valmevan.lestorage.ui.tool.usb;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.view.View;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.chad.library.adapter4.BaseQuickAdapter;
import com.alvoza.midialog.DialogAction;
import com.alvoza.midialog.DialogGravity;
import com.alvoza.midialog.LenovoDialog;
import com.gyf.immersionbar.ImmersionBar;
import com.valmevan.lestorage.R;
import com.valmevan.lestorage.model.LoginManage;
import com.valmevan.lestorage.model.adapter.UsbInfoAdapter;
import com.valmevan.lestorage.model.device.api.DeviceAPI;
import com.valmevan.lestorage.model.device.bean.OneOSFileType;
import com.valmevan.lestorage.model.device.bean.usbdisk.ExtBackupTask;
import com.valmevan.lestorage.model.device.bean.usbdisk.Record;
import com.valmevan.lestorage.model.device.bean.usbdisk.SpaceInfo;
import com.valmevan.lestorage.repository.Retrofit.RetrofitManager;
import com.valmevan.lestorage.ui.BaseActivity;
import com.valmevan.lestorage.ui.file.FileListActivity;
import com.valmevan.lestorage.utils.EmptyUtils;
import com.valmevan.lestorage.widget.SwitchButton;
import com.valmevan.lestorage.widget.toast.ToastHelper;

import io.reactivex.rxjava3.android.schedulers.AndroidSchedulers;
import io.reactivex.rxjava3.schedulers.Schedulers;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

public class UsbDiskActivity extends BaseActivity {

    /**
     * Built with no Looper argument while the activity is created on the main thread, so the
     * status checks it posts run on the main thread.
     */
    private Handler  handler  = new Handler();
    /**
     * The current polling loop. Each start makes a new instance, and getStatus compares against it
     * to drop stale replies. stopStatusUpdate removes its callbacks but leaves the field set.
     */
    private Runnable runnable;

    private UsbInfoAdapter mUsbInfoAdapter;
    /**
     * The same list instance is handed to the adapter, so it is changed in place with clear and
     * addAll and must not be reassigned.
     */
    private ArrayList<SpaceInfo> spaceInfoList = new ArrayList<>();
    /**
     * Ternaries send every value other than "SDCARD" to the USB branch, while the if/else-if
     * chains change nothing for values other than the two names.
     */
    private String mArea;

    private LinearLayout mStatusLayout;
    private SwitchButton mSwitchButton;
    private TextView     tvExitDesc;
    private TextView mProgressTv;
    private ImageView     mStateIv;
    /**
     * Last task from a status reply. It is null before the first reply and after a reply with no
     * task, and manageTask does nothing while it is null.
     */
    private ExtBackupTask backupTask;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_usb_disk);
        ImmersionBar.with(this).statusBarColor(R.color.bg_f9f9f9).init();
        initView();
        initAdapter();
    }

    @Override
    protected void onResume() {
        super.onResume();
        // The list is reloaded and polling is restarted on every return to the screen, pairing
        // with the stop in onPause.
        getSdCardInfo();
        startStatusUpdate();
    }

    @Override
    protected void onPause() {
        super.onPause();
        stopStatusUpdate();
    }

    private void initView() {
        Intent intent = getIntent();
        if (intent != null) {
            mArea = intent.getStringExtra("area");
        }
        TextView tvBackup = $(R.id.tv_backup);
        TextView tvDesc = $(R.id.tv_desc);
        tvExitDesc = $(R.id.tv_exit_desc);
        mStatusLayout = $(R.id.layout_backup_status, View.GONE);
        mProgressTv = $(R.id.tv_task_progress);
        mStateIv=$(R.id.iv_state);
        mTitleLayout = $(R.id.layout_title);
        mTitleLayout.setTvLineVisibility(View.VISIBLE);
        mTitleLayout.setOnClickBack(this);

        mTitleLayout.setTransImg(R.drawable.icon_usb_exit);
        // Whether this icon is shown is decided later by getSdCardInfo, from the volume list and
        // the admin flag.
        mTitleLayout.setTransImgClickListener(v -> showExitDialog());

        if (mArea.equals("SDCARD")) {
            //SD卡
            tvBackup.setText(R.string.sd_auto_backup);
            tvDesc.setText(R.string.sd_auto_backup_desc);
            mTitleLayout.setTitle(R.string.tool_sd);
            tvExitDesc.setText(R.string.sd_exit_desc);
        } else if(mArea.equals("USBDISK")) {
            //USB设备
            tvBackup.setText(R.string.usb_auto_backup);
            tvDesc.setText(R.string.usb_auto_backup_desc);
            mTitleLayout.setTitle(R.string.tool_external_storage);
            tvExitDesc.setText(R.string.usb_exit_desc);
        }

        mSwitchButton = $(R.id.switch_btn_backup);
        mSwitchButton.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton compoundButton, boolean isChecked) {
                // getStatus and the rollback paths call setChecked themselves, which also fires
                // this listener. Only a real tap goes on, so a status reply can never start
                // createBackup or deleteBackup.
                if (!compoundButton.isPressed()) {
                    return;
                }

                //检测用户权限 非管理员不能操作
                if (LoginManage.getInstance().isLogin() && !LoginManage.getInstance().getUserInfo().isAdmin()) {
                    ToastHelper.showToast(R.string.error_user_no_perm);
                    mSwitchButton.setChecked(!isChecked);
                    return;
                }

                // Turning backup on needs at least one volume in the list. Turning it off is
                // allowed with an empty list.
                if (EmptyUtils.isEmpty(spaceInfoList) && isChecked){
                    ToastHelper.showToast(mArea.equals("SDCARD")?R.string.sd_not_input:R.string.usb_not_input);
                    mSwitchButton.setChecked(!isChecked);
                    return;
                }

                if (isChecked) {
                    createBackup();
                } else {
                    deleteBackup();
                }
            }
        });

        mStateIv.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                manageTask();
            }
        });
    }

    private void initAdapter() {
        RecyclerView mRecyclerView = $(R.id.recycler_view);
        mRecyclerView.setLayoutManager(new LinearLayoutManager(this));
        mUsbInfoAdapter = new UsbInfoAdapter(this, spaceInfoList, mArea);
        mRecyclerView.setAdapter(mUsbInfoAdapter);
        mUsbInfoAdapter.setOnItemClickListener(new BaseQuickAdapter.OnItemClickListener<SpaceInfo>() {
            @Override
            public void onClick(BaseQuickAdapter adapter, View view, int position) {
                // The list is cleared while getSdCardInfo reloads, so a click during that time is
                // ignored.
                if (EmptyUtils.isEmpty(spaceInfoList)) {
                    return;
                }
                String path = spaceInfoList.get(position).getPath();
                String name = spaceInfoList.get(position).getName();
                Intent intent = new Intent(UsbDiskActivity.this, FileListActivity.class);
                intent.putExtra("path", path);
                intent.putExtra("name", name);
                // FileListActivity needs this type to know which storage the path belongs to.
                intent.putExtra("mFileType",mArea.equals("SDCARD")?OneOSFileType.SDCARD:OneOSFileType.USBDISK); //必传参数 指定是什么类型文件
                startActivity(intent);
            }
        });

    }

    /**
     * 获取SD卡/USB设备信息
     */
    private void getSdCardInfo() {
        if (!LoginManage.getInstance().isLogin()) {
            return;
        }
        // Old volumes are removed from the screen before the request. doFinally refreshes the
        // adapter again after success or error.
        spaceInfoList.clear();
        mUsbInfoAdapter.notifyDataSetChanged();
        DeviceAPI retrofit = RetrofitManager.getDeviceRetrofit(DeviceAPI.class);
        // The request runs on an io thread and the reply is handled on the main thread. Where
        // subscribeOn sits in the chain does not change that.
        compositeDisposable.add(retrofit.getUsbInfo(mArea)
                .observeOn(AndroidSchedulers.mainThread())
                .subscribeOn(Schedulers.io())
                .doFinally(() -> mUsbInfoAdapter.notifyDataSetChanged())
                .subscribe(response -> {
                    if (response.getCode() == 0) {
                        ArrayList<SpaceInfo> list = response.getData();
                       if (!EmptyUtils.isEmpty(list)){
                           spaceInfoList.addAll(list);
                           // The exit icon and its text are shown only for an admin when at least
                           // one volume exists. An empty list hides them, and a nonzero code
                           // leaves them as they were.
                           if (LoginManage.getInstance().getUserInfo().isAdmin()){
                               mTitleLayout.setTransImgVisibility(View.VISIBLE);
                               tvExitDesc.setVisibility(View.VISIBLE);
                           }
                       }else {
                           mTitleLayout.setTransImgVisibility(View.GONE);
                           tvExitDesc.setVisibility(View.GONE);
                       }

                    }
                }, throwable -> {
                    throwable.printStackTrace();
                })
        );
    }

    private void createBackup() {
        if (!LoginManage.getInstance().isLogin()) {
            return;
        }
        DeviceAPI retrofit = RetrofitManager.getDeviceRetrofit(DeviceAPI.class);
        compositeDisposable.add(retrofit.createSync(getComParams())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribeOn(Schedulers.io())
                .subscribe(response -> {
                    if (response.getCode() == 0) {
                        // The panel is shown at once. startStatusUpdate then replaces runnable, so
                        // replies to checks sent before the task existed are ignored by getStatus.
                        mStatusLayout.setVisibility(View.VISIBLE);
                        startStatusUpdate();
                    } else {
                        // Rolls the switch back. Because the call is not a tap, the listener
                        // ignores it.
                        mSwitchButton.setChecked(false);
                    }
                }, throwable -> {
                    mSwitchButton.setChecked(false);
                    throwable.printStackTrace();
                })
        );
    }

    private void deleteBackup() {
        if (!LoginManage.getInstance().isLogin()) {
            return;
        }
        // No new status checks start while the deletion is pending.
        stopStatusUpdate();
        showLoading(R.string.loading);
        DeviceAPI retrofit = RetrofitManager.getDeviceRetrofit(DeviceAPI.class);
        compositeDisposable.add(retrofit.deleteSync(getComParams())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribeOn(Schedulers.io())
                .doFinally(() -> dismissLoading())
                .subscribe(response -> {
                    if (response.getCode() == 0) {
                        // A single check with the current runnable. If it reports no task, the
                        // switch and panel go off. Polling is not restarted here either way.
                        getStatus();
                    } else {
                        // On failure polling resumes, so the switch and panel come back to the
                        // device's real state.
                        startStatusUpdate();
                    }
                }, throwable -> {
                    startStatusUpdate();
                    throwable.printStackTrace();
                })
        );
    }


    private void startStatusUpdate() {
        // Removing the old loop first keeps only one 2-second chain posted. For example, onResume
        // followed by a successful createBackup leaves one chain, not two.
        stopStatusUpdate();
        runnable = new Runnable() {
            @Override
            public void run() {
                getStatus();
                // 每2秒执行一次
                handler.postDelayed(this, 2000);
            }
        };
        // 开始执行
        handler.post(runnable);
    }

    private void stopStatusUpdate() {
        if (runnable != null) {
            handler.removeCallbacks(runnable);
        }
    }

    private void getStatus() {
        if (!LoginManage.getInstance().isLogin()) {
            return;
        }
        // A reply to a check sent before polling was last started is not acted on: it may tell of
        // no task from before the backup was created, and would stop the new polling.
        Runnable poller = runnable;
        DeviceAPI retrofit = RetrofitManager.getDeviceRetrofit(DeviceAPI.class);
        // Uses the same sync ids as getComParams, chosen the same way from mArea.
        compositeDisposable.add(retrofit.syncInfo(mArea.equals("SDCARD")?"fsync-quick-sdcard-to-nas": "fsync-quick-usbdisk-to-nas")
                .observeOn(AndroidSchedulers.mainThread())
                .subscribeOn(Schedulers.io())
                .subscribe(response -> {
                    // This compares instances. Restarting polling replaces runnable, but stopping
                    // does not, so replies to checks from the same run still apply after a stop.
                    if (poller != runnable) {
                        return;
                    }
                    if (response.getCode() == 0) {
                        backupTask = response.getData();
                        // Code 0 with no data means there is no task. The switch and panel are
                        // turned off and polling stays stopped until onResume or createBackup
                        // restarts it.
                        if (backupTask == null) {
                            mSwitchButton.setChecked(false);
                            mStatusLayout.setVisibility(View.GONE);
                            stopStatusUpdate();
                        } else {
                            mSwitchButton.setChecked(true);
                            mStatusLayout.setVisibility(View.VISIBLE);
                            // For statuses 1 and 2 the done and total file counts are formatted
                            // into the text, for example 40 and 100. A missing record or a status
                            // not listed here leaves the text unchanged.
                            switch (backupTask.getStatus()) {
                                case 1:
                                case 2://传输中
                                    if (backupTask.getRecord() != null) {
                                        Record record = backupTask.getRecord();
                                        int totalFiles = record.getTotal().getFiles();
                                        int doneFiles = record.getDone().getFiles();
                                        mProgressTv.setText(String.format(getString(R.string.sd_backup_status_start), doneFiles, totalFiles));
                                    }
                                    break;
                                case 3://暂停中
                                    mProgressTv.setText(R.string.sd_backup_status_pause);
                                    break;
                                case 4://扫描中
                                    mProgressTv.setText(R.string.sd_backup_status_scan);
                                    break;
                                case -1://错误
                                    mProgressTv.setText(R.string.sd_backup_status_error);
                                    break;
                                case 8://任务完成
                                    mProgressTv.setText(R.string.sd_backup_status_complete);
                                    break;
                            }
                            // The retry icon depends on the task's status, but what a click does
                            // depends on its state field, which manageTask reads.
                            if (backupTask.getStatus()==-1){
                                mStateIv.setImageResource(R.drawable.icon_task_retry);
                                mStateIv.setVisibility(View.VISIBLE);
                            }else {
                                mStateIv.setVisibility(View.GONE);
                            }

                        }
                    } else if(response.getCode() == -1004){
                        mSwitchButton.setChecked(false);
                        mStatusLayout.setVisibility(View.GONE);
                        stopStatusUpdate();
                    }
                }, throwable -> {
                    throwable.printStackTrace();
                })
        );
    }

    //单独处理操作任务
    private void manageTask(){
        if (backupTask==null){
            return;
        }

        // State 0 sends a stop and state -1 sends a start. Other states are ignored.
        if (backupTask.getState()== 0){
            //点击暂停任务
            stopTask();
        }else if (backupTask.getState()== -1){
            //点击开始任务
            startTask();
        }
    }

    private void startTask() {
        if (!LoginManage.getInstance().isLogin()){
            return;
        }
        DeviceAPI retrofit = RetrofitManager.getDeviceRetrofit(DeviceAPI.class);
        compositeDisposable.add(retrofit.startSync(getComParams())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribeOn(Schedulers.io())
                .subscribe(response -> {
                    if (response.getCode()==0){
                        // One immediate refresh so the screen does not wait for the next poll.
                        // Polling, if running, keeps its own schedule.
                        getStatus();
                    }
                }, throwable -> {
                    throwable.printStackTrace();
                })
        );
    }

    private void stopTask() {
        if (!LoginManage.getInstance().isLogin()){
            return;
        }
        DeviceAPI retrofit = RetrofitManager.getDeviceRetrofit(DeviceAPI.class);
        compositeDisposable.add(retrofit.stopSync(getComParams())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribeOn(Schedulers.io())
                .subscribe(response -> {
                    if (response.getCode()==0){
                        // Like startTask, a successful request is followed by a single status
                        // check.
                        getStatus();
                    }
                }, throwable -> {
                    throwable.printStackTrace();
                })
        );
    }

    /**
     * Sends the sync id matching mArea. An area other than the two names gives an empty map.
     */
    private Map<String, Object> getComParams() {
        Map<String, Object> params = new HashMap<>();
        if (mArea.equals("SDCARD")) {
            params.put("sync_id", "fsync-quick-sdcard-to-nas");
        } else if (mArea.equals("USBDISK")) {
            params.put("sync_id", "fsync-quick-usbdisk-to-nas");
        }
        return params;
    }


    private void showExitDialog() {
        // Every area other than "SDCARD" gets the USB text.
        String content = getString(mArea.equals("SDCARD")?R.string.sd_safe_exit_desc:R.string.usb_safe_exit_desc);
        new LenovoDialog.Builder(this)
                .title(R.string.usb_sd_safe_exit)
                .content(content)
                .contentGravity(DialogGravity.LEFT)
                .positive(R.string.confirm)
                .negative(R.string.cancel)
                .onNegative(new LenovoDialog.SingleButtonCallback() {
                    @Override
                    public void onClick(LenovoDialog dialog, DialogAction which) {
                        dialog.dismiss();
                    }
                })
                .onPositive(new LenovoDialog.SingleButtonCallback() {
                    @Override
                    public void onClick(LenovoDialog dialog, DialogAction which) {
                        dialog.dismiss();
                        // The dialog is closed before the request, so a failure shows only as a
                        // toast.
                        umount();
                    }
                }).show();
    }

    //断开连接
    private void umount() {
        DeviceAPI retrofit = RetrofitManager.getDeviceRetrofit(DeviceAPI.class);
        Map<String, Object> params = new HashMap<>();
        // The area name is sent here, not a sync id.
        params.put("area", mArea);
        compositeDisposable.add(retrofit.umount(params)
                .observeOn(AndroidSchedulers.mainThread())
                .subscribeOn(Schedulers.io())
                .subscribe(response -> {
                    if (response.getCode()==0){
                        ToastHelper.showToast(R.string.usb_sd_umount_success);
                        // Reloading clears the list. If the device now reports no volumes, the
                        // exit icon and its text are hidden.
                        getSdCardInfo();
                    }else {
                        ToastHelper.showToast(R.string.usb_sd_umount_failed);
                    }
                }, throwable -> {
                    ToastHelper.showToast(R.string.usb_sd_umount_failed);
                })
        );

    }

}
