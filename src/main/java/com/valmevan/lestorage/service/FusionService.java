/*
 * Android service that runs file transfers, automatic backups and remote-event listening for the
 * logged-in user, and hands itself to in-process clients through ServiceBinder. onCreate builds
 * two upload and two download managers: one of each for paths under "safebox/" and one for all
 * other paths. The five backup managers, one per backup type, are created only by startBackup, so
 * every per-type method first picks the manager for the type and then null-checks it.
 * notifyUserLogin starts token refresh and event receiving, then starts records and backups three
 * seconds later. The logout paths and changeUser cancel transfers and backups but keep the backup
 * manager objects for reuse.
 */
package com.valmevan.lestorage.service;

import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.os.Binder;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.os.Parcel;
import android.os.RemoteException;
import android.util.Log;

import com.valmevan.lestorage.MyApplication;
import com.valmevan.lestorage.model.EventMsgManager;
import com.valmevan.lestorage.model.LoginManage;
import com.valmevan.lestorage.model.TokenManager;
import com.valmevan.lestorage.model.TransTaskManage;
import com.valmevan.lestorage.model.backup.BackupType;
import com.valmevan.lestorage.model.backup.file.BackupManager;
import com.valmevan.lestorage.model.device.bean.OneOSFile;
import com.valmevan.lestorage.model.transfer.DownloadElement;
import com.valmevan.lestorage.model.transfer.DownloadManager;
import com.valmevan.lestorage.model.transfer.UploadElement;
import com.valmevan.lestorage.model.transfer.UploadManager;
import com.valmevan.lestorage.repository.database.bean.BackupFile;
import com.valmevan.lestorage.repository.database.bean.BackupSettings;
import com.valmevan.lestorage.repository.database.bean.BackupTask;
import com.valmevan.lestorage.repository.wl.WLManager;
import com.lenovo.lsf.lenovoid.LenovoIDApi;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * Service
 * 管理上传下载、备份及事件监听
 * 备份类型: 1 相册, 2 视频, 3 音频, 4 文档, 0 文件夹
 */
public class FusionService extends Service {

    private final static String TAG = "FusionService";

    /**
     * Application context from MyApplication rather than the service itself; it is passed to every
     * BackupManager this class creates.
     */
    private Context context;
    private TokenManager tokenManager;
    /**
     * Created on the first onBind and returned again on later binds, so all clients get the same
     * binder.
     */
    private ServiceBinder mBinder;
    /**
     * Upload queue for paths outside "safebox/"; mUploadBoxManager, built with the flag true,
     * takes safebox uploads.
     */
    private UploadManager mUploadManager;
    private UploadManager mUploadBoxManager;
    /**
     * Download queue for paths outside "safebox/"; mDownloadBoxManager, built with the flag true,
     * takes safebox downloads.
     */
    private DownloadManager mDownloadManager;
    private DownloadManager mDownloadBoxManager;
    private EventMsgManager mEventMsgManager;
    private TransTaskManage mTaskManage;
    //local files
    private BackupManager mBackupAlbumManager;
    /**
     * Each backup manager stays null until startBackup for its type passes the login and settings
     * checks; it is then reused and never set back to null here.
     */
    private BackupManager mBackupAudioManager;
    private BackupManager mBackupVideoManager;
    private BackupManager mBackupDocManager;
    private BackupManager mBackupFolderManager;


    /**
     * All four transfer managers are assigned here and never reassigned, so after onCreate their
     * getters always return the same instances.
     */
    @Override
    public void onCreate() {
        super.onCreate();

        context = MyApplication.getAppContext();
        tokenManager = TokenManager.getInstance();
        mUploadManager = new UploadManager(false);
        mUploadBoxManager = new UploadManager(true);
        mDownloadManager = new DownloadManager(false);
        mDownloadBoxManager = new DownloadManager(true);
        mTaskManage = TransTaskManage.getInstance();
        mEventMsgManager = EventMsgManager.getInstance();
    }

    /**
     * Stops event receiving and token refresh, releases the transfer queues and task manager, then
     * cancels each backup type; stopBackup skips managers that were never created.
     */
    @Override
    public void onDestroy() {
        super.onDestroy();
        //stop onEventListener
        mEventMsgManager.onDestory();
        //Token Refresh
        tokenManager.stopTokenRefresh();
        //release transmission
        mUploadManager.onDestroy();
        mUploadBoxManager.onDestroy();
        mDownloadManager.onDestroy();
        mDownloadBoxManager.onDestroy();
        mTaskManage.onDestroy();
        //stop backup
        stopBackup(BackupType.ALBUM);
        stopBackup(BackupType.VIDEO);
        stopBackup(BackupType.AUDIO);
        stopBackup(BackupType.DOC);
        stopBackup(BackupType.FILE);
    }


    @Override
    public IBinder onBind(Intent intent) {
        if (mBinder == null) {
            mBinder = new ServiceBinder();
        }
        return mBinder;
    }

    /**
     * Local binder: getService returns the service object itself, so callers must run in the same
     * process.
     */
    public class ServiceBinder extends Binder {

        /**
         * 1. 提供外部SERVICE端的访问接口
         */
        public FusionService getService() {
            return FusionService.this;
        }

        /**
         * Handles no custom transaction codes; every code goes to the default Binder handling.
         */
        @Override
        protected boolean onTransact(int code, Parcel data, Parcel reply, int flags) throws RemoteException {
            return super.onTransact(code, data, reply, flags);
        }
    }

    /**
     * 通知用户成功登陆，以便对各种服务进行初始化
     * 并开启SDK Server 事件监听
     */
    public void notifyUserLogin() {
        //Token Refresh
        tokenManager.startTokenRefresh();
        mEventMsgManager.startReceive();
        // 延时3秒启动任务
        changeUser();
        // The 3000 ms delay runs on the main looper; because user and device info are checked when
        // the runnable runs, nothing is started if either is null by then.
        new Handler(Looper.getMainLooper()).postDelayed(new Runnable() {
            @Override
            public void run() {
                if (LoginManage.getInstance().getUserInfo() != null
                        && LoginManage.getInstance().getDeviceInfo() != null) {
                    // Only the non-safebox upload and download managers reload their records here;
                    // the safebox managers are not touched.
                    mUploadManager.initUploadRecord();
                    mDownloadManager.initDownloadRecord();

                    // startBackup checks the login state and the per-type auto-backup setting
                    // itself, so types the user has turned off are skipped there.
                    startBackup(BackupType.ALBUM);
                    startBackup(BackupType.VIDEO);
                    startBackup(BackupType.AUDIO);
                    startBackup(BackupType.DOC);
                    startBackup(BackupType.FILE);
                }
            }
        }, 3000);
    }

    /**
     * 通知用户注销账号成功，各种任务和服务以及进行数据清理
     * 并释放SDK Server 监听服务
     */
    public void notifyUserLogout() {
        // Logs out of the Lenovo ID SDK, stops token refresh, clears the user and device login,
        // cancels work through changeUser and then closes the event manager.
        LenovoIDApi.setLogout(this);
        tokenManager.stopTokenRefresh();
        LoginManage.getInstance().logout();
        LoginManage.getInstance().logoutDevice();
        changeUser();
        stopOnEventMsgListener();
    }

    /**
     * 通知设备注销成功，各种任务和服务以及进行数据清理
     */
    public void notifyDeviceLogout() {
        // Cancels transfers and backups, stops the WLManager connection and clears only the device
        // login; token refresh and the event manager keep running.
        changeUser();
        WLManager.getInstance(this).stopConnect();
        LoginManage.getInstance().logoutDevice();
    }

    /**
     * 更新用户登陆信息
     */
    public void changeUser() {
        // Cancels all four transfer queues and cancels each backup type, but keeps the manager
        // objects; exitPlay is then called on the application.
        if (mUploadManager != null) {
            mUploadManager.cancel();
        }
        if (mUploadBoxManager != null) {
            mUploadBoxManager.cancel();
        }
        if (mDownloadManager != null) {
            mDownloadManager.cancel();
        }
        if (mDownloadBoxManager != null) {
            mDownloadBoxManager.cancel();
        }
        //for loacl backup
        stopBackup(BackupType.ALBUM);
        stopBackup(BackupType.VIDEO);
        stopBackup(BackupType.AUDIO);
        stopBackup(BackupType.DOC);
        stopBackup(BackupType.FILE);
        //exit play
        MyApplication.getInstance().exitPlay();
    }

    /**
     * 单个上传任务
     *
     * @param localFile 本地文件
     * @param remotePath 上传目录
     * @param overwrite  是否覆盖文件
     * @return 任务id
     */
    public long addUploadTask(File localFile, String remotePath, int overwrite) {
        // The overwrite value is passed to the element unchanged. remotePath must not be null
        // because startsWith is called on it. For example, "safebox/photos/" goes to
        // mUploadBoxManager and "photos/" goes to mUploadManager; the match is case-sensitive and
        // only at the start.
        UploadElement element = new UploadElement(localFile, remotePath);
        element.setOverwrite(overwrite);
        if (remotePath.startsWith("safebox/")) {
            return mUploadBoxManager.enqueue(element);
        } else {
            return mUploadManager.enqueue(element);
        }
    }

    /**
     * 队列上传任务
     */
    public int addUploadListTask(ArrayList<UploadElement> uploadElementList, boolean isSafeBox) {
        // The caller chooses the queue through isSafeBox; the paths of the elements are not
        // checked here.
        if (isSafeBox) {
            return mUploadBoxManager.addTaskList(uploadElementList);
        } else {
            return mUploadManager.addTaskList(uploadElementList);
        }
    }

    /**
     * Routed by the remote file's path with the same "safebox/" prefix rule as addUploadTask; the
     * returned id comes from whichever manager enqueued it.
     */
    public long addDownloadTask(OneOSFile remotePath, String localPath) {
        DownloadElement downloadElement = new DownloadElement(remotePath, localPath);
        if (remotePath.getPath().startsWith("safebox/")) {
            return mDownloadBoxManager.enqueue(downloadElement);
        } else {
            return mDownloadManager.enqueue(downloadElement);
        }
    }

    /**
     * Getters expose the instances built in onCreate so callers can observe or control the queues
     * directly.
     */
    public UploadManager getUploadManager() {
        return mUploadManager;
    }

    public UploadManager getUploadBoxManager() {
        return mUploadBoxManager;
    }

    public DownloadManager getDownloadManager() {
        return mDownloadManager;
    }

    public DownloadManager getDownloadBoxManager() {
        return mDownloadBoxManager;
    }

    /**
     * start BackUp From bottom(type) to remote cloud
     */
    public void startBackup(int backupType) {
        // Returns silently when the user is not logged in or no backup settings exist. For each
        // type, the matching auto-backup flag must be on. An existing manager is cancelled and
        // restarted; otherwise a new one is created and started. For example, ALBUM with the album
        // flag off logs an error and returns, leaving the manager null, so a later
        // addBackupDir(ALBUM, path) does nothing. A type matching none of the branches does
        // nothing.
        BackupSettings setting = LoginManage.getInstance().getBackupSettings();
        if (!LoginManage.getInstance().isLogin() || setting == null) {
            return;
        }
        if (backupType == BackupType.ALBUM) {
            if (!setting.getAutoBackupAlbum()) {
                Log.e(TAG, "Do not open auto backup photo");
                return;
            }
            // Cancelling first clears any run already in progress, so repeated calls restart the
            // same manager instead of running twice.
            if (mBackupAlbumManager != null) {
                mBackupAlbumManager.cancel();
            } else {
                Log.d(TAG, "new backup manager");
                mBackupAlbumManager = new BackupManager(context, backupType);
            }
            Log.d(TAG, "======Start Backup Album=======");
            mBackupAlbumManager.startBackup();
        } else if (backupType == BackupType.VIDEO) {
            if (!setting.getAutoBackupVideo()) {
                Log.e(TAG, "Do not open auto backup video");
                return;
            }
            if (mBackupVideoManager != null) {
                mBackupVideoManager.cancel();
            } else {
                mBackupVideoManager = new BackupManager(context, backupType);
            }
            Log.d(TAG, "======Start Backup Video=======");
            mBackupVideoManager.startBackup();
        } else if (backupType == BackupType.AUDIO) {
            if (!setting.getAutoBackupAudio()) {
                Log.e(TAG, "Do not open auto backup audio");
                return;
            }
            if (mBackupAudioManager != null) {
                mBackupAudioManager.cancel();
            } else {
                mBackupAudioManager = new BackupManager(context, backupType);
            }
            Log.d(TAG, "======Start Backup Audio=======");
            mBackupAudioManager.startBackup();
        } else if (backupType == BackupType.DOC) {
            if (!setting.getAutoBackupDoc()) {
                Log.e(TAG, "Do not open auto backup doc");
                return;
            }
            if (mBackupDocManager != null) {
                mBackupDocManager.cancel();
            } else {
                mBackupDocManager = new BackupManager(context, backupType);
            }
            mBackupDocManager.startBackup();
            Log.d(TAG, "======Start Backup Doc=======");
        } else if (backupType == BackupType.FILE) {
            if (!setting.getAutoBackupFolder()) {
                Log.e(TAG, "Do not open auto backup folder");
                return;
            }
            if (mBackupFolderManager != null) {
                mBackupFolderManager.cancel();
            } else {
                mBackupFolderManager = new BackupManager(context, backupType);
            }
            Log.d(TAG, "======Start Backup Folder=======");
            mBackupFolderManager.startBackup();
        }
    }

    /**
     * 添加备份路径
     */
    public void addBackupDir(int backupType, String path){
        // If the manager for the type has not been created yet, the path is dropped without any
        // error.
        BackupManager manager = null;
        if (backupType == BackupType.ALBUM) {
            manager = mBackupAlbumManager;
        } else if (backupType == BackupType.VIDEO) {
            manager = mBackupVideoManager;
        } else if (backupType == BackupType.AUDIO) {
            manager = mBackupAudioManager;
        } else if (backupType == BackupType.DOC) {
            manager = mBackupDocManager;
        } else if (backupType == BackupType.FILE) {
            manager = mBackupFolderManager;
        }
        if (manager != null) {
            manager.addBackup(path);
        }
    }

    /**
     * Stops a single backup file inside the type's manager; does nothing when that manager does
     * not exist.
     */
    public void stopBackup(int backupType, BackupFile file) {
        BackupManager manager = null;
        if (backupType == BackupType.ALBUM) {
            manager = mBackupAlbumManager;
        } else if (backupType == BackupType.VIDEO) {
            manager = mBackupVideoManager;
        } else if (backupType == BackupType.AUDIO) {
            manager = mBackupAudioManager;
        } else if (backupType == BackupType.DOC) {
            manager = mBackupDocManager;
        } else if (backupType == BackupType.FILE) {
            manager = mBackupFolderManager;
        }
        if (manager != null) {
            manager.stopBackup(file);
        }
    }

    /**
     * 停止备份任务
     */
    public void stopBackup(int backupType) {
        // Cancels the type's backup but keeps the manager, so the next startBackup for that type
        // reuses it; each branch returns as soon as its type matches.
        Log.d(TAG, "stop all backup task, " + backupType);
        if (backupType == BackupType.ALBUM) {
            if (mBackupAlbumManager != null) {
                mBackupAlbumManager.cancel();
            }
            return;
        }
        if (backupType == BackupType.VIDEO) {
            if (mBackupVideoManager != null) {
                mBackupVideoManager.cancel();
            }
            return;
        }
        if (backupType == BackupType.AUDIO) {
            if (mBackupAudioManager != null) {
                mBackupAudioManager.cancel();
            }
            return;
        }
        if (backupType == BackupType.DOC) {
            if (mBackupDocManager != null) {
                mBackupDocManager.cancel();
            }
            return;
        }
        if (backupType == BackupType.FILE) {
            if (mBackupFolderManager != null) {
                mBackupFolderManager.cancel();
            }
            return;
        }

    }

    /**
     * 暂停备份
     */
    public void pauseBackup(int backupType) {
        // Pauses the type's manager if it exists; an unknown type or a manager that was never
        // created is ignored.
        Log.d(TAG, "pause all backup task, " + backupType);
        BackupManager manager = null;
        if (backupType == BackupType.ALBUM) {
            manager = mBackupAlbumManager;
        } else if (backupType == BackupType.VIDEO) {
            manager = mBackupVideoManager;
        } else if (backupType == BackupType.AUDIO) {
            manager = mBackupAudioManager;
        } else if (backupType == BackupType.DOC) {
            manager = mBackupDocManager;
        } else if (backupType == BackupType.FILE) {
            manager = mBackupFolderManager;
        }
        if (manager != null) {
            manager.pause();
        }
    }

    /**
     * 继续备份任务
     */
    public void continueBackup(int backupType) {
        // Resumes the type's manager through resume; it is a no-op under the same conditions as
        // pauseBackup.
        Log.d(TAG, "continue all backup task, " + backupType);
        BackupManager manager = null;
        if (backupType == BackupType.ALBUM) {
            manager = mBackupAlbumManager;
        } else if (backupType == BackupType.VIDEO) {
            manager = mBackupVideoManager;
        } else if (backupType == BackupType.AUDIO) {
            manager = mBackupAudioManager;
        } else if (backupType == BackupType.DOC) {
            manager = mBackupDocManager;
        } else if (backupType == BackupType.FILE) {
            manager = mBackupFolderManager;
        }
        if (manager != null) {
            manager.resume();
        }
    }

    /**
     * 获取指定类型的备份内容列表
     */
    public List<UploadElement> getBackupList(int backupType) {
        // Returns null, not an empty list, when the type's manager does not exist, so callers must
        // null-check the result.
        BackupManager manager = null;
        if (backupType == BackupType.ALBUM) {
            manager = mBackupAlbumManager;
        } else if (backupType == BackupType.VIDEO) {
            manager = mBackupVideoManager;
        } else if (backupType == BackupType.AUDIO) {
            manager = mBackupAudioManager;
        } else if (backupType == BackupType.DOC) {
            manager = mBackupDocManager;
        } else if (backupType == BackupType.FILE) {
            manager = mBackupFolderManager;
        }
        if (manager == null) {
            return null;
        }
        return manager.getTransferList();
    }

    /**
     * 获取未成功上传的文件数量
     */
    public int getBackupListSize() {
        // Sums the transfer list sizes of the managers that exist; for example, album 3, doc 2 and
        // the rest never created gives 5. Each existing manager's getTransferList must not return
        // null.
        int result = 0;
        if (mBackupAlbumManager != null) {
            result = mBackupAlbumManager.getTransferList().size();
        }
        if (mBackupVideoManager != null) {
            result += mBackupVideoManager.getTransferList().size();
        }
        if (mBackupAudioManager != null) {
            result += mBackupAudioManager.getTransferList().size();
        }
        if (mBackupDocManager != null) {
            result += mBackupDocManager.getTransferList().size();
        }
        if (mBackupFolderManager != null) {
            result += mBackupFolderManager.getTransferList().size();
        }
        return result;
    }

    /**
     * 是否存在未完成的备份
     */
    public boolean isBackupFile(){
        // Returns true at the first created manager, checked in album, video, audio, doc, folder
        // order, whose transfer list is non-empty; false if none exist or all are empty.
        if (mBackupAlbumManager != null && mBackupAlbumManager.getTransferList().size() > 0) {
            return true;
        }
        if (mBackupVideoManager != null && mBackupVideoManager.getTransferList().size() > 0) {
            return true;
        }
        if (mBackupAudioManager != null && mBackupAudioManager.getTransferList().size() > 0) {
            return true;
        }
        if (mBackupDocManager != null && mBackupDocManager.getTransferList().size() > 0) {
            return true;
        }
        if (mBackupFolderManager != null && mBackupFolderManager.getTransferList().size() > 0) {
            return true;
        }
        return false;
    }

    /**
     * 获取指定类型的备份任务
     */
    public BackupTask getBackupTask(int backupType){
        // Null when the manager does not exist or has no task; otherwise getBackupTask is called
        // again for the returned value.
        BackupManager manager = null;
        if (backupType == BackupType.ALBUM) {
            manager = mBackupAlbumManager;
        } else if (backupType == BackupType.VIDEO) {
            manager = mBackupVideoManager;
        } else if (backupType == BackupType.AUDIO) {
            manager = mBackupAudioManager;
        } else if (backupType == BackupType.DOC) {
            manager = mBackupDocManager;
        } else if (backupType == BackupType.FILE) {
            manager = mBackupFolderManager;
        }
        if (manager == null || manager.getBackupTask() == null) {
            return null;
        }
        return manager.getBackupTask();
    }

    /**
     * 获取所有备份任务
     */
    public ArrayList<BackupTask> getAllBackupTasks(){
        // Arrays.asList accepts the null managers, and the loop skips them. Results keep album,
        // video, audio, doc, folder order with missing ones left out, so a list index does not
        // identify the backup type.
        List<BackupManager> managers = Arrays.asList(mBackupAlbumManager, mBackupVideoManager,
                mBackupAudioManager, mBackupDocManager, mBackupFolderManager);

        ArrayList<BackupTask> result = new ArrayList<>();
        for(BackupManager manager : managers){
            if (manager != null && manager.getBackupTask() != null) {
                result.add(manager.getBackupTask());
            }
        }
        return result;
    }

    /**
     * 添加远程事件监听回调
     */
    public void addOnEventMsgListener(EventMsgManager.OnEventMsgListener l){
        // mEventMsgManager is set in onCreate, so these null checks only matter if a method runs
        // before onCreate.
        if(mEventMsgManager != null){
            mEventMsgManager.setOnEventMsgListener(l);
        }
    }

    /**
     * 移除远程事件监听回调
     */
    public void removeOnEventMsgListener(EventMsgManager.OnEventMsgListener l){
        if(mEventMsgManager != null){
            mEventMsgManager.removeOnEventMsgListener(l);
        }
    }

    /**
     * Closes the event manager; notifyUserLogout calls this after clearing the login state.
     */
    public void stopOnEventMsgListener(){
        if(mEventMsgManager != null){
            mEventMsgManager.close();
        }
    }
}
