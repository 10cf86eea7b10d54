/*
 * Backs the phone-backup tool screen, where the user turns automatic backup of photos, videos and
 * documents on or off and sets the Wi-Fi-only and background options. Each time the screen
 * resumes, initData reads the stored BackupSettings from LoginManage and copies them into boolean
 * fields and switches. Each user toggle writes the settings back through BackupSettingDao and
 * starts or stops the matching backup on the FusionService. Turning a type off also resets its
 * backup records and deletes its backup transfer history for the current user and device. While
 * resumed, a TransTaskManage listener refreshes the status area on the UI thread.
 */
package com.valmevan.lestorage.ui.tool.backup;

import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.gyf.immersionbar.ImmersionBar;
import com.valmevan.lestorage.MyApplication;
import com.valmevan.lestorage.R;
import com.valmevan.lestorage.model.LoginManage;
import com.valmevan.lestorage.model.TransTaskManage;
import com.valmevan.lestorage.model.backup.BackupType;
import com.valmevan.lestorage.model.device.bean.OneOSFileType;
import com.valmevan.lestorage.repository.database.bean.BackupSettings;
import com.valmevan.lestorage.repository.database.bean.BackupTask;
import com.valmevan.lestorage.repository.database.dao.BackupFileDao;
import com.valmevan.lestorage.repository.database.dao.BackupSettingDao;
import com.valmevan.lestorage.repository.database.dao.TransferHistoryDao;
import com.valmevan.lestorage.service.FusionService;
import com.valmevan.lestorage.ui.BaseActivity;
import com.valmevan.lestorage.ui.trans.TransActivity;
import com.valmevan.lestorage.utils.PermissionUtils;
import com.valmevan.lestorage.widget.SwitchButton;
import com.hjq.permissions.XXPermissions;

public class BackupActivity extends BaseActivity implements View.OnClickListener {

    private final static String TAG = "backupActivity";

    // 服务
    private FusionService mBackupService;

    // 备份设置
    private BackupSettings mBackupSettings;

    /**
     * Every switch shares checkedChangeListener, attached in initView, and initData sets each
     * one's checked state from the stored settings.
     */
    private SwitchButton mPhotoBackupSBtn;
    private SwitchButton mVideoBackupSBtn;
    private SwitchButton mDocBackupSBtn;
    private SwitchButton mWifiBackupSBtn;
    private SwitchButton mBackgroundBackupSBtn;

    /**
     * Rows that open SelectBackupDirActivity for one type; each is visible only while that type's
     * automatic backup is on.
     */
    private RelativeLayout mPhotoBackupDirLayout;
    private RelativeLayout mVideoBackupDirLayout;
    private RelativeLayout mDocBackupDirLayout;

    /**
     * Status icon and text, rewritten by showBackupInfo on each backup callback.
     */
    private ImageView mBackupStatusIv;
    private TextView mBackupStatusTv;

    /**
     * Shown only while showBackupInfo sees a positive task count; tapping it opens TransActivity.
     */
    private ImageView mGotoTransIv;

    /**
     * In-memory copies of the stored flags; the media-type cases compare against them to drop
     * callbacks that would not change anything. The defaults here apply only until initData loads
     * settings.
     */
    private boolean isAutoBackupPhoto = false;   // 是否自动备份图片
    private boolean isAutoBackupVideo = false;   // 是否自动备份视频
    private boolean isAutoBackupDoc = false;   // 是否自动备份文档
    /**
     * Inverted relative to the Wi-Fi switch: mobile network is allowed when that switch is off.
     */
    private boolean isMobNetworkBackup = true; // 是否允许移动网络备份
    private boolean isBgBackup = true;  // 是否后台备份


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_backup);
        ImmersionBar.with(this).statusBarColor(R.color.bg_f9f9f9).init();

        // Fetched once; the switch handler uses it to start and stop backups of each type.
        mBackupService = MyApplication.getService();

        // Views must be looked up here before onResume runs initData, which calls setChecked on
        // them.
        initView();
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Re-read on every resume, so the switches match the stored state whenever the screen
        // returns to the foreground.
        initData();
        // The listener is registered only while the screen is in the foreground and is paired with
        // removeBackupListener in onPause.
        TransTaskManage.getInstance().addBackupListener(onBackupListener);
    }

    @Override
    protected void onPause() {
        super.onPause();
        TransTaskManage.getInstance().removeBackupListener();
    }

    private CompoundButton.OnCheckedChangeListener checkedChangeListener = new CompoundButton.OnCheckedChangeListener() {
        @Override
        public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
            // Only taps pass; the setChecked calls in initData also fire this listener, and
            // without this check loading the settings would restart backups or wipe history.
            if (!buttonView.isPressed()) {
                return;
            }

            if (LoginManage.getInstance() == null) {
                return;
            }

            // Settings are null when initData found none; taps then change only the switch's look
            // and nothing is stored.
            if (mBackupSettings == null) {
                return;
            }

            String uid;
            String sn;

            switch (buttonView.getId()) {
                case R.id.btn_auto_backup_pic:
                    // Same state as already stored: return before any write, service call or
                    // history deletion.
                    if (isAutoBackupPhoto == isChecked) {
                        return;
                    }
                    isAutoBackupPhoto = isChecked;
                    mBackupSettings.setAutoBackupAlbum(isAutoBackupPhoto);
                    // The setting is persisted before the backup is started or stopped.
                    BackupSettingDao.update(mBackupSettings);
                    if (isAutoBackupPhoto) {
                        // 设置目录
                        updateButtonView(mPhotoBackupDirLayout, true);
                        // Starts the album backup, then opens the directory picker so the user can
                        // choose where it goes.
                        mBackupService.startBackup(BackupType.ALBUM);
                        gotoSelectActivity(BackupType.ALBUM);
                    } else {
                        // 设置目录
                        updateButtonView(mPhotoBackupDirLayout, false);
                        mBackupService.stopBackup(BackupType.ALBUM);

                        // The user id and device serial scope the reset and the history deletion
                        // to this login and this device.
                        uid = LoginManage.getInstance().getUserInfo().getUid();
                        sn = LoginManage.getInstance().getDeviceInfo().getSn();

                        // 重置备份记录
                        BackupFileDao.resetBackup(uid, sn, BackupType.ALBUM);

                        // 删除备份的传输历史记录
                        String uploadType = OneOSFileType.getServerTypeName(OneOSFileType.PICTURE);
                        TransferHistoryDao.deleteBackup(uid, sn, uploadType, false);
                    }
                    break;
                // Same flow as the album case, except the service call comes before the directory
                // row is shown or hidden.
                case R.id.btn_auto_backup_video:
                    Log.d(TAG, "onCheckedChanged: video = " + isChecked);
                    if (isAutoBackupVideo == isChecked) {
                        return;
                    }
                    isAutoBackupVideo = isChecked;
                    mBackupSettings.setAutoBackupVideo(isAutoBackupVideo);
                    BackupSettingDao.update(mBackupSettings);
                    if (isAutoBackupVideo) {
                        mBackupService.startBackup(BackupType.VIDEO);
                        // 设置目录
                        updateButtonView(mVideoBackupDirLayout, true);
                        gotoSelectActivity(BackupType.VIDEO);
                    } else {
                        mBackupService.stopBackup(BackupType.VIDEO);
                        // 设置目录
                        updateButtonView(mVideoBackupDirLayout, false);

                        uid = LoginManage.getInstance().getUserInfo().getUid();
                        sn = LoginManage.getInstance().getDeviceInfo().getSn();

                        // 重置备份记录
                        BackupFileDao.resetBackup(uid, sn, BackupType.VIDEO);

                        // 删除备份的传输历史记录
                        String uploadType = OneOSFileType.getServerTypeName(OneOSFileType.VIDEO);
                        TransferHistoryDao.deleteBackup(uid, sn, uploadType, false);
                    }
                    break;
                // Same flow as the video case, for documents.
                case R.id.btn_auto_backup_doc:
                    Log.d(TAG, "onCheckedChanged: dco = " + isChecked);

                    if (isAutoBackupDoc == isChecked) {
                        return;
                    }
                    isAutoBackupDoc = isChecked;
                    mBackupSettings.setAutoBackupDoc(isAutoBackupDoc);
                    BackupSettingDao.update(mBackupSettings);
                    if (isAutoBackupDoc) {
                        mBackupService.startBackup(BackupType.DOC);
                        // 设置目录
                        updateButtonView(mDocBackupDirLayout, true);
                        gotoSelectActivity(BackupType.DOC);
                    } else {
                        mBackupService.stopBackup(BackupType.DOC);
                        // 设置目录
                        updateButtonView(mDocBackupDirLayout, false);

                        uid = LoginManage.getInstance().getUserInfo().getUid();
                        sn = LoginManage.getInstance().getDeviceInfo().getSn();

                        // 重置备份记录
                        BackupFileDao.resetBackup(uid, sn, BackupType.DOC);

                        // 删除备份的传输历史记录
                        String uploadType = OneOSFileType.getServerTypeName(OneOSFileType.DOC);
                        TransferHistoryDao.deleteBackup(uid, sn, uploadType, false);
                    }
                    break;
                case R.id.btn_wifi_backup:
                    Log.d(TAG, "onCheckedChanged: wifi = " + isChecked);
                    // 仅wifi同步：开关打开时不允许移动网络备份
                    isMobNetworkBackup = !isChecked;
                    mBackupSettings.setMobileNetwork(isMobNetworkBackup);
                    BackupSettingDao.update(mBackupSettings);
                    break;
                // Only the stored flag changes here; no service call is made.
                case R.id.btn_auto_backup_background:
                    Log.d(TAG, "onCheckedChanged: bg = " + isChecked);
                    // 后台备份
                    isBgBackup = isChecked;
                    mBackupSettings.setBackgroundBackup(isBgBackup);
                    BackupSettingDao.update(mBackupSettings);
                    break;
            }
        }
    };

    /**
     * Only the aggregate of all backup tasks is shown; the album and video tasks are ignored.
     */
    private TransTaskManage.OnBackupListener onBackupListener = new TransTaskManage.OnBackupListener() {
        @Override
        public void task(BackupTask allBackupTask, BackupTask albumTask, BackupTask videoTask) {
            showBackupInfo(allBackupTask);
        }
    };

    private void initView() {
        // Back taps come to this activity and are handled in onClick under layout_back.
        mTitleLayout = $(R.id.layout_title);
        mTitleLayout.setTvLineVisibility(View.VISIBLE);
        mTitleLayout.setTitle(R.string.tool_phone_backup);
        mTitleLayout.setOnBackListener(this);

        mPhotoBackupSBtn = $(R.id.btn_auto_backup_pic);
        mVideoBackupSBtn = $(R.id.btn_auto_backup_video);
        mDocBackupSBtn = $(R.id.btn_auto_backup_doc);
        mWifiBackupSBtn = $(R.id.btn_wifi_backup);
        mBackgroundBackupSBtn = $(R.id.btn_auto_backup_background);

        mPhotoBackupSBtn.setOnCheckedChangeListener(checkedChangeListener);
        mVideoBackupSBtn.setOnCheckedChangeListener(checkedChangeListener);
        mDocBackupSBtn.setOnCheckedChangeListener(checkedChangeListener);
        mWifiBackupSBtn.setOnCheckedChangeListener(checkedChangeListener);
        mBackgroundBackupSBtn.setOnCheckedChangeListener(checkedChangeListener);

        // These rows and the go-to-transfer icon are looked up with this activity passed along,
        // and onClick handles them by id.
        mPhotoBackupDirLayout = $(R.id.layout_backup_photo, this);
        mVideoBackupDirLayout = $(R.id.layout_backup_video, this);
        mDocBackupDirLayout = $(R.id.layout_backup_doc, this);

        mBackupStatusIv = $(R.id.iv_backup_status);
        mBackupStatusTv = $(R.id.tv_backup_status);

        mGotoTransIv = $(R.id.iv_go_trans, this);
    }

    @Override
    public void onClick(View view) {
        switch (view.getId()) {
            case R.id.layout_back:
                finish();
                break;
            case R.id.iv_go_trans:
                startActivity(new Intent(BackupActivity.this, TransActivity.class));
                break;
            // Reached by any id other than back and the transfer icon, which includes the three
            // directory rows.
            default:
                // The directory picker opens only with all-files access. Otherwise permission is
                // requested, and the tap is not repeated afterwards, so the user must tap the row
                // again.
                if (XXPermissions.isGranted(this, "android.permission.MANAGE_EXTERNAL_STORAGE")) {
                    switch (view.getId()) {
                        case R.id.layout_backup_photo:
                            gotoSelectActivity(BackupType.ALBUM);
                            break;
                        case R.id.layout_backup_video:
                            gotoSelectActivity(BackupType.VIDEO);
                            break;
                        case R.id.layout_backup_doc:
                            gotoSelectActivity(BackupType.DOC);
                            break;
                    }
                } else {
                    // 请求权限
                    PermissionUtils.requestStoragePermission(this);
                }
                break;
        }
    }


    private void initData() {
        // The settings may be null, or the user may not be logged in. In either case the fields
        // and switches keep their previous values.
        mBackupSettings = LoginManage.getInstance().getBackupSettings();

        if (LoginManage.getInstance().isLogin() && mBackupSettings != null) {
            Log.d(TAG, "initData: mBackupSettings, " + mBackupSettings.toString());
            isAutoBackupPhoto = mBackupSettings.getAutoBackupAlbum();
            mPhotoBackupSBtn.setChecked(isAutoBackupPhoto);

            isMobNetworkBackup = mBackupSettings.getMobileNetwork();
            // Shown inverted: a stored mobile-network value of true leaves the Wi-Fi-only switch
            // off.
            mWifiBackupSBtn.setChecked(!isMobNetworkBackup);

            isBgBackup = mBackupSettings.getBackgroundBackup();
            mBackgroundBackupSBtn.setChecked(isBgBackup);

            isAutoBackupVideo = mBackupSettings.getAutoBackupVideo();
            mVideoBackupSBtn.setChecked(isAutoBackupVideo);

            isAutoBackupDoc = mBackupSettings.getAutoBackupDoc();
            mDocBackupSBtn.setChecked(isAutoBackupDoc);

            // Row visibility follows each stored flag, so a type that is switched off hides its
            // directory row.
            if (isAutoBackupVideo) {
                // 设置目录
                updateButtonView(mVideoBackupDirLayout, true);
            } else {
                // 设置目录
                updateButtonView(mVideoBackupDirLayout, false);
            }

            if (isAutoBackupPhoto) {
                // 设置目录
                updateButtonView(mPhotoBackupDirLayout, true);
            } else {
                // 设置目录
                updateButtonView(mPhotoBackupDirLayout, false);
            }

            if (isAutoBackupDoc) {
                // 设置目录
                updateButtonView(mDocBackupDirLayout, true);
            } else {
                // 设置目录
                updateButtonView(mDocBackupDirLayout, false);
            }
        }
    }

    /**
     * GONE rather than INVISIBLE, so a hidden row takes no space in the layout.
     */
    private void updateButtonView(RelativeLayout button, boolean isVisible) {
        // 设置目录
        if (isVisible) {
            button.setVisibility(View.VISIBLE);
        } else {
            button.setVisibility(View.GONE);
        }
    }

    /**
     * backupType is one of the BackupType int constants, passed under the extra key "backupType".
     */
    private void gotoSelectActivity(int backupType) {
        Log.d(TAG, "backup type is " + backupType + ", go to select dir activity...");
        Intent dirIntent = new Intent(BackupActivity.this, SelectBackupDirActivity.class);
        dirIntent.putExtra("backupType", backupType);
        startActivity(dirIntent);
    }

    /**
     * Backup callbacks may arrive off the main thread, so all view changes are posted with
     * runOnUiThread. A null task leaves the status area as it was.
     */
    private void showBackupInfo(BackupTask thisBackupTask) {
        if (thisBackupTask == null) {
            return;
        }
        Log.d(TAG, "showBackupInfo: " + thisBackupTask.toString());
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                int count = thisBackupTask.getCount();
                int total = thisBackupTask.getTotal();

                // A positive count selects the active state, whose text shows total minus count
                // and total. For example, total 10 and count 4 fill the format with 6 and 10.
                if (count > 0) {
                    mBackupStatusIv.setImageDrawable(getDrawable(R.drawable.icon_backup_status_start));
                    mBackupStatusTv.setText(String.format(getResources().getString(R.string.backup_status_fmt), total - count, total));
                    mBackupStatusTv.setTextColor(getColor(R.color.black));

                    mGotoTransIv.setVisibility(View.VISIBLE);
                } else {
                    // A count of zero or less shows the no-task state and hides the transfer
                    // shortcut.
                    mBackupStatusIv.setImageDrawable(getDrawable(R.drawable.icon_backup_status_no));
                    mBackupStatusTv.setText(R.string.backup_task_none);
                    mBackupStatusTv.setTextColor(getColor(R.color.text_deputy));

                    mGotoTransIv.setVisibility(View.GONE);
                }
            }
        });
    }

}
