/*
 * Base for the app's screens. It styles the system bars on create, registers one device-event
 * listener while the screen is resumed and removes it on pause, and offers helpers that open the
 * upload, transfer, search, device-list and login screens. Device events are moved to the UI
 * thread. Unbind and user-delete wipe the stored user-device data and show a notice that cannot be
 * dismissed by back or outside touches, while power-off and reboot sign the device out and return
 * to the device list. Subscriptions added to compositeDisposable are disposed when the screen
 * finishes or is destroyed.
 */
package com.valmevan.lestorage.ui;

import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.View;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import com.alvoza.midialog.DialogAction;
import com.alvoza.midialog.LenovoDialog;
import com.gyf.immersionbar.ImmersionBar;
import com.valmevan.lestorage.MyApplication;
import com.valmevan.lestorage.R;
import com.valmevan.lestorage.model.EventMsgManager;
import com.valmevan.lestorage.model.LoginManage;
import com.valmevan.lestorage.model.device.bean.EventMsgType;
import com.valmevan.lestorage.model.phone.bean.LocalFileType;
import com.valmevan.lestorage.repository.database.dao.BackupFileDao;
import com.valmevan.lestorage.repository.database.dao.BackupSettingDao;
import com.valmevan.lestorage.repository.database.dao.TransferHistoryDao;
import com.valmevan.lestorage.repository.wl.WLManager;
import com.valmevan.lestorage.service.FusionService;
import com.valmevan.lestorage.ui.device.DeviceListActivity;
import com.valmevan.lestorage.ui.file.SearchActivity;
import com.valmevan.lestorage.ui.login.LoginActivity;
import com.valmevan.lestorage.ui.phone.UploadFileActivity;
import com.valmevan.lestorage.ui.phone.UploadPhotoActivity;
import com.valmevan.lestorage.ui.trans.TransActivity;
import com.valmevan.lestorage.utils.PermissionUtils;
import com.valmevan.lestorage.widget.TitleLayout;
import com.valmevan.lestorage.widget.toast.ToastHelper;
import com.hjq.permissions.XXPermissions;

import io.reactivex.rxjava3.disposables.CompositeDisposable;

import org.json.JSONObject;

public class BaseActivity extends BaseIDActivity {
    private static final String TAG = "BaseActivity";
    public RecyclerView mRecyclerView;
    /**
     * Uses clear() rather than dispose(), which disposes the current subscriptions but leaves the
     * container usable for later additions.
     */
    public CompositeDisposable compositeDisposable = new CompositeDisposable();
    public View notDataView;
    //标题
    public TitleLayout mTitleLayout;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Sets dark status-bar text on the light background colour, and a transparent navigation
        // bar with dark icons.
        ImmersionBar.with(this)
                .statusBarDarkFont(true)// 状态栏字体是深色，不写默认为亮色
                .statusBarColor(R.color.bg_f9f9f9)
                .transparentNavigationBar()
                .navigationBarDarkIcon(true)
                .init();
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Because the listener exists only while the screen is resumed, only the foreground screen
        // reacts to device events.
        addMsgListener();
    }

    @Override
    protected void onPause() {
        super.onPause();
        removeMsgListener();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        dismissLoading();
        compositeDisposable.clear();
    }

    @Override
    public void finish() {
        // Also clears here so that subscriptions stop as soon as the screen is asked to close,
        // before onDestroy. A second clear on an already empty container does nothing.
        super.finish();
        dismissLoading();
        compositeDisposable.clear();
    }

    /**
     * Opens the upload screen only when all-files access is granted. Otherwise it only shows the
     * storage permission dialog, and nothing resumes the upload after the user grants access, so
     * the caller has to start it again.
     */
    public void gotoUploadActivity(LocalFileType fileType, String dirPath) {
        if (XXPermissions.isGranted(this, "android.permission.MANAGE_EXTERNAL_STORAGE")) {
            gotoUpload(fileType, dirPath);
        } else {
            PermissionUtils.showStoragePermissionRequestDialog(this);
        }
    }

    private void gotoUpload(LocalFileType fileType, String dirPath) {
        Intent intent = new Intent();
        // VIDEO, AUDIO, DOC and PRIVATE share the file upload screen, and PICTURE gets the photo
        // screen. The type and directory are passed as the extras "fileType" and "dirPath".
        if (LocalFileType.VIDEO == fileType || LocalFileType.AUDIO == fileType || LocalFileType.DOC == fileType
                || LocalFileType.PRIVATE == fileType
        ) {
            intent = new Intent(this, UploadFileActivity.class);
        } else if (LocalFileType.PICTURE == fileType) {
            intent = new Intent(this, UploadPhotoActivity.class);
        }
        intent.putExtra("fileType", fileType);
        intent.putExtra("dirPath", dirPath);
        startActivity(intent);
    }

    public void gotoTransActivity(boolean isSafebox) {
        Intent intent = new Intent(this, TransActivity.class);
        intent.putExtra("isSafebox", isSafebox);
        startActivity(intent);
    }

    public void gotoSearchActivity(String currentPath) {
        Intent intent = new Intent(this, SearchActivity.class);
        intent.putExtra("filePath", currentPath);
        startActivity(intent);
    }

    public void gotoDeviceActivity() {
        Intent intent = new Intent(this, DeviceListActivity.class);
        startActivity(intent);
    }

    /**
     * This is the full sign-out path. It tells the service the user logged out, closes any loading
     * view, and starts login with CLEAR_TASK|NEW_TASK so every activity in the task is removed and
     * back cannot reach them.
     */
    public void gotoStartActivity() {
        FusionService fusionService = MyApplication.getService();
        if (null != fusionService) {
            fusionService.notifyUserLogout();
        }
        dismissLoading();

        Intent intent = new Intent(this, LoginActivity.class);
        intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK | Intent.FLAG_ACTIVITY_NEW_TASK);
        startActivity(intent);
        finish();
    }

    /**
     * Does nothing when no user is logged in. The uid and device serial are read before
     * logoutDevice because the three table wipes are keyed by that pair. The connection is stopped
     * last.
     */
    public void clearUserDeviceInfo() {
        if (LoginManage.getInstance().isLogin()) {
            String uid = LoginManage.getInstance().getUserInfo().getUid();
            String sn = LoginManage.getInstance().getDeviceInfo().getSn();
            TransferHistoryDao.clear(uid, sn); //清空传输历史记录
            BackupFileDao.clearBackupFile(uid, sn); //清空备份数据库
            BackupSettingDao.clear(uid, sn); //清空备份数据库
            LoginManage.getInstance().logoutDevice();
            WLManager.getInstance(this).stopConnect();
        }
    }

    /**
     * Lets a subclass opt out of event handling. It is read when the listener is registered on
     * resume and again for each incoming event, so turning it off mid-session stops the reactions
     * but not the registration.
     */
    private boolean needAddMsgListener = true;

    public void setNeedAddMsgListener(boolean needAddMsgListener) {
        this.needAddMsgListener = needAddMsgListener;
    }


    /**
     * Registers only when a user is logged in and the flag is on.
     */
    private void addMsgListener() {
        if (!LoginManage.getInstance().isLogin()) {
            return;
        }
        Log.d(TAG, "addMsgListener:needAddListener is  " + needAddMsgListener);
        if (!needAddMsgListener) {
            return;
        }
        EventMsgManager mEventMsgManager = EventMsgManager.getInstance();
        if (mEventMsgManager != null) {
            Log.d(TAG, "addMsgListener: ==================================");
            mEventMsgManager.setOnEventMsgListener((eventMsgListener));
        }
    }


    /**
     * Checks only the login state, not the flag, so the manager is asked to remove the listener
     * even when it was never added.
     */
    private void removeMsgListener() {
        if (!LoginManage.getInstance().isLogin()) {
            return;
        }
        EventMsgManager mEventMsgManager = EventMsgManager.getInstance();
        if (mEventMsgManager != null) {
            Log.d(TAG, "removeMsgListener: ==================================");
            mEventMsgManager.removeOnEventMsgListener(eventMsgListener);
        }
    }

    /**
     * The same instance is passed to add and remove so the manager can match it. Only
     * onEventAction reacts; onEventMsg does nothing here.
     */
    protected EventMsgManager.OnEventMsgListener eventMsgListener = new EventMsgManager.OnEventMsgListener() {

        @Override
        public void onEventMsg(JSONObject object) {

        }

        @Override
        public void onEventAction(final EventMsgType eventMsgType) {
            if (!needAddMsgListener) {
                return;
            }
            // The dialog, toasts and screen changes below all touch UI, so they are posted to the
            // UI thread.
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    // UNBIND and USER_DELETE differ only in the message shown: true selects the
                    // unbind text. POWER and REBOOT both sign the device out and open the device
                    // list, differing only in the toast text and whether it shows before or after
                    // the service call.
                    if (eventMsgType == EventMsgType.UNBIND) {
                        checkUserStatus(true);
                    } else if (eventMsgType == EventMsgType.USER_DELETE) {
                        checkUserStatus(false);
                    } else if (eventMsgType == EventMsgType.POWER) {
                        ToastHelper.showToast(R.string.tip_power_off);
                        FusionService fusionService = MyApplication.getService();
                        if (null != fusionService) {
                            fusionService.notifyDeviceLogout();
                        }
                        gotoDeviceActivity();
                    } else if (eventMsgType == EventMsgType.REBOOT) {
                        FusionService fusionService = MyApplication.getService();
                        if (null != fusionService) {
                            fusionService.notifyDeviceLogout();
                        }
                        ToastHelper.showToast(R.string.tip_power_reboot);
                        gotoDeviceActivity();
                    }

                    // Playback is stopped for the four types above, and also for UPGRADE_REBOOT,
                    // which gets no other handling here.
                    if (eventMsgType == EventMsgType.REBOOT || eventMsgType == EventMsgType.POWER
                            || eventMsgType == EventMsgType.UNBIND || eventMsgType == EventMsgType.USER_DELETE || eventMsgType == EventMsgType.UPGRADE_REBOOT) {
                        MyApplication.getInstance().exitPlay();
                    }
                }
            });
        }
    };

    /**
     * Keeps the last status dialog so that a second event replaces a dialog still on screen
     * instead of stacking another on top of it.
     */
    private LenovoDialog lenovoDialog = null;

    /**
     * Wipes the history and backup records for the current user-device pair, signs the device out
     * with the service, and then shows the notice. The notice's only button closes it and opens
     * the device list.
     */
    private void checkUserStatus(boolean isUnbind) {
        Log.d(TAG, "user status change , unbind is " + isUnbind);
        clearUserDeviceInfo();
        FusionService fusionService = MyApplication.getService();
        if (null != fusionService) {
            fusionService.notifyDeviceLogout();
        }

        int deleteTip = isUnbind ? R.string.tip_device_is_unbind : R.string.tip_user_been_delete;
        if (lenovoDialog != null && lenovoDialog.getDialog().isShowing()) {
            lenovoDialog.dismiss();
        }
        lenovoDialog = new LenovoDialog.Builder(this)
                .title(R.string.tips)
                .content(deleteTip)
                .neutral(R.string.confirm)
                .setCancelable(false)
                .setTouchCancelable(false)
                .onNeutral(new LenovoDialog.SingleButtonCallback() {
                    @Override
                    public void onClick(@NonNull LenovoDialog dialog, @NonNull DialogAction which) {
                        dialog.dismiss();
                        gotoDeviceActivity();
                    }
                })
                .show();
    }

}
