/*
 * Shows phone photo and video backup progress with one action button whose meaning is held in
 * btnAction. On every resume, initDatas reads the saved backup settings for the logged-in user and
 * device. If album auto-backup is on, it registers a TransTaskManage listener. Otherwise it shows
 * the prompt to turn backup on. Each listener callback reaches showBackupInfo, which sums the
 * album and video task counts on the UI thread and picks the complete, running or paused display.
 * It also sets btnAction, so the next click starts, pauses or continues both backup types through
 * the FusionService. The listener is removed in onPause, so updates arrive only while the fragment
 * is resumed.
 */
package com.valmevan.lestorage.ui.pssd;

import android.content.Context;
import android.os.Build;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.valmevan.lestorage.MyApplication;
import com.valmevan.lestorage.R;
import com.valmevan.lestorage.constant.Constants;
import com.valmevan.lestorage.model.LoginManage;
import com.valmevan.lestorage.model.TransTaskManage;
import com.valmevan.lestorage.model.backup.BackupType;
import com.valmevan.lestorage.model.backup.file.BackupPriority;
import com.valmevan.lestorage.model.transfer.TransferState;
import com.valmevan.lestorage.repository.database.bean.BackupFile;
import com.valmevan.lestorage.repository.database.bean.BackupSettings;
import com.valmevan.lestorage.repository.database.bean.BackupTask;
import com.valmevan.lestorage.repository.database.dao.BackupFileDao;
import com.valmevan.lestorage.repository.database.dao.BackupSettingDao;
import com.valmevan.lestorage.service.FusionService;
import com.valmevan.lestorage.ui.BaseActivity;
import com.valmevan.lestorage.ui.BaseFragment;

public class BackupStatusFmt  extends BaseFragment {

    private static final String TAG = "BackupStatusFmt";

    /**
     * Assigned in initDatas only when a user is logged in; all three click branches call it.
     */
    private FusionService oneSpaceService;

    /**
     * Written by initDatas and showBackupInfo; the click handler acts on 0, 1 and 2, so a click in
     * state 3 does nothing.
     */
    private int btnAction = 0; // 0:设置备份状态 1: 暂停备份, 2: 继续备份, 3:备份完成
    /**
     * Mirrors the saved album auto-backup flag and is set to true by the first click; while false,
     * showBackupInfo resets the view to the open prompt.
     */
    private boolean isOpen = false;

    private TextView mBackupInfoTv;             // 备份信息
    private TextView mBackupActionTv;           // 操作按钮
    private ImageView mCompleteIv;              // 完成按钮
    private TextView mPhoneNameTv;              // 设备名称


    /**
     * The Bundle is empty and no arguments are read back.
     */
    public static BackupStatusFmt newInstance() {
        Bundle args = new Bundle();
        BackupStatusFmt fragment = new BackupStatusFmt();
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onAttach(@NonNull Context context) {
        super.onAttach(context);
        // The host must be a BaseActivity or this cast throws; showBackupInfo later uses mActivity
        // to reach the UI thread.
        this.mActivity = (BaseActivity) context;
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public void onPause() {
        super.onPause();
        // Stops progress callbacks while the fragment is hidden; onResume registers the listener
        // again through initDatas when backup is on.
        TransTaskManage.getInstance().removeBackupListener();
    }

    @Override
    public void onResume() {
        super.onResume();
        // Runs on every resume so the button reflects settings changed on other screens.
        initDatas();
    }

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fmt_backup_status, container, false);
        initViews(view);
        return view;
    }

    private void initViews(View view) {

        mBackupActionTv = $(view, R.id.tv_start_backup);
        mBackupInfoTv = $(view, R.id.tv_info);
        mCompleteIv = $(view, R.id.iv_complete, View.GONE);

        mPhoneNameTv = $(view, R.id.tv_phone_name);
        mPhoneNameTv.setText(Build.BRAND + " " + Build.MODEL);

        mBackupActionTv.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // 类型 1: 图片, 2: 视频
                if (btnAction == 0) {
                    // Turns on both album and video auto-backup and saves them, registers five
                    // source folders (three for albums, two for videos), then starts both backups.
                    // The button text is not changed here; it updates on the first listener
                    // callback.
                    BackupSettings settings = LoginManage.getInstance().getBackupSettings();
                    settings.setAutoBackupAlbum(true);
                    settings.setAutoBackupVideo(true);
                    BackupSettingDao.update(settings);
                    addBackupFile(BackupType.ALBUM, Constants.BACKUP_CAMERA);
                    addBackupFile(BackupType.ALBUM, Constants.BACKUP_PICTURE);
                    addBackupFile(BackupType.ALBUM, Constants.BACKUP_PICTURE_SCREENSHOTS);
                    addBackupFile(BackupType.VIDEO, Constants.BACKUP_CAMERA);
                    addBackupFile(BackupType.VIDEO, Constants.BACKUP_PICTURE);
                    oneSpaceService.startBackup(BackupType.ALBUM);
                    oneSpaceService.startBackup(BackupType.VIDEO);
                    isOpen = true;
                    TransTaskManage.getInstance().addBackupListener(onBackupListener);
                } else if(btnAction == 1){
                    // 暂停
                    mBackupActionTv.setText(R.string.backup_continue);
                    // The text flips at once, but btnAction stays 1 until the next callback from
                    // showBackupInfo sets it to 2.
                    oneSpaceService.pauseBackup(BackupType.ALBUM);
                    oneSpaceService.pauseBackup(BackupType.VIDEO);
                } else if(btnAction == 2){
                    // 继续
                    mBackupActionTv.setText(R.string.backup_pause);
                    // Mirrors the pause branch: btnAction returns to 1 only on the next callback.
                    oneSpaceService.continueBackup(BackupType.ALBUM);
                    oneSpaceService.continueBackup(BackupType.VIDEO);
                }

            }
        });
    }

    private void initDatas() {
        // When logged out, the method returns before the service is fetched, and the views keep
        // their inflated state.
        if (!LoginManage.getInstance().isLogin()) {
            return;
        }
        oneSpaceService = MyApplication.getService();

        String sn = LoginManage.getInstance().getSn();
        // Settings are looked up per user uid and device sn.
        BackupSettings settings = BackupSettingDao.getSettings(LoginManage.getInstance().getUserInfo().getUid(), sn);
        // Only the album flag decides whether backup counts as open; the video flag is not read.
        isOpen = settings.getAutoBackupAlbum();

        mBackupActionTv.setVisibility(View.VISIBLE);
        // Restores the button layout; the completion icon is shown again only by showBackupInfo.
        mCompleteIv.setVisibility(View.GONE);
        if (isOpen) {
            // The info text stays as it is until the first callback fills it in.
            TransTaskManage.getInstance().addBackupListener(onBackupListener);
        } else {
            mBackupInfoTv.setText(R.string.backup_open_tip);
            mBackupActionTv.setText(R.string.open_now);
            btnAction = 0;
        }

    }

    private void addBackupFile(int type, String path) {
        Log.d(TAG, "addBackupFile: add path " + path);
        String uid = LoginManage.getInstance().getUserInfo().getUid();
        String sn = LoginManage.getInstance().getSn();
        // The null id lets the DAO assign one; the entry is created enabled with MID priority.
        BackupFile file = new BackupFile(null, uid, sn, path, true, type, BackupPriority.MID, 0L,0L);
        // A positive result is the new row id and is written back onto the object. A failure is
        // only logged, and the caller still starts the backup.
        long result = BackupFileDao.insertBackupFile(file);
        if (result > 0) {
            Log.d(TAG, "add BackupFile success");
            file.setId(result);
        } else {
            Log.d(TAG, "addBackupFile video failed path is " + path);
        }
    }
    /**
     * The first task argument is ignored; only the album and video tasks are shown.
     */
    private TransTaskManage.OnBackupListener onBackupListener = new TransTaskManage.OnBackupListener() {
        @Override
        public void task(@Nullable BackupTask task, @Nullable BackupTask albumTask, @Nullable BackupTask videoTask) {
            showBackupInfo(albumTask, videoTask);
        }
    };

    /**
     * Counts callbacks while backup is open and is reset when it is not. Since it is incremented
     * before the test, completion can show no earlier than the fourth callback after a reset.
     */
    private int delayTime=0;
    private void showBackupInfo(@Nullable final BackupTask pictureTask, @Nullable final BackupTask videoTask) {
        // Views are updated inside runOnUiThread, so it does not matter which thread delivers the
        // callback.
        mActivity.runOnUiThread(new Runnable() {
            @Override
            public void run() {

                if (isOpen) {
                    int count = 0;
                    int totalCount = 0;
                    TransferState pictureState = TransferState.PAUSE;
                    TransferState videoState = TransferState.PAUSE;
                    // A null task counts as zero items and, below, as PAUSE.
                    int pictureCount = pictureTask == null ? 0 : pictureTask.getCount();
                    int videoCount = videoTask == null ? 0 : videoTask.getCount();
                    int pictureTotalCount = pictureTask == null ? 0 : pictureTask.getTotal();
                    int videoTotalCount = videoTask == null ? 0 : videoTask.getTotal();

                    // count is treated as the items remaining. For example, album 3 of 10 and
                    // video 2 of 5 give count 5 and total 15, shown as 10 done of 15.
                    count = pictureCount + videoCount;
                    totalCount = pictureTotalCount + videoTotalCount;
                    pictureState = pictureTask == null ? TransferState.PAUSE : pictureTask.getState();
                    videoState = videoTask == null ? TransferState.PAUSE : videoTask.getState();
                    delayTime++;
                    // Completion is tested first, so zero remaining wins over a START state.
                    // Before the fourth callback, zero falls through; with both tasks null, both
                    // states are PAUSE and "0/0 paused" is shown.
                    if (count == 0 && delayTime>3) {
                        // 完成备份
                        mBackupInfoTv.setText(R.string.backup_complete);
                        btnAction = 3;
                        mBackupActionTv.setVisibility(View.GONE);
                        mCompleteIv.setVisibility(View.VISIBLE);
                    } else if (pictureState == TransferState.START || videoState == TransferState.START) {
                        // 开始备份
                        mBackupActionTv.setVisibility(View.VISIBLE);
                        mCompleteIv.setVisibility(View.GONE);
                        mBackupInfoTv.setText(String.format(getString(R.string.backup_start_count_format), totalCount - count, totalCount));
                        mBackupActionTv.setText(R.string.backup_pause);
                        btnAction = 1;
                    } else if(pictureState == TransferState.PAUSE && videoState == TransferState.PAUSE) {
                        // 暂停备份
                        mBackupActionTv.setVisibility(View.VISIBLE);
                        mCompleteIv.setVisibility(View.GONE);
                        mBackupInfoTv.setText(String.format(getString(R.string.backup_pause_count_format), totalCount - count, totalCount));
                        mBackupActionTv.setText(R.string.backup_continue);
                        btnAction = 2;
                    }
                } else {
                    // Resets the counter so the completion delay starts over once backup is turned
                    // on again.
                    delayTime=0;
                    // 设置备份状态
                    mBackupActionTv.setVisibility(View.VISIBLE);
                    mBackupInfoTv.setText(R.string.backup_open_tip);
                    btnAction = 0;
                }

            }
        });
    }
}
