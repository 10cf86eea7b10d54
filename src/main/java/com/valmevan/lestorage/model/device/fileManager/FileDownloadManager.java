/*
 * Queues device files for download into the user's configured download folder and records each
 * queued file in the transfer history. manage drops files the service refuses, toasts when at
 * least one was added, writes history rows for the rest on a background thread, then reports
 * DOWNLOAD to the callback. Service calls happen on the caller's thread, and only the database
 * insert is moved off it.
 */
package com.valmevan.lestorage.model.device.fileManager;

import android.util.Log;

import com.valmevan.lestorage.MyApplication;
import com.valmevan.lestorage.R;
import com.valmevan.lestorage.model.LoginManage;
import com.valmevan.lestorage.model.device.bean.FileManageAction;
import com.valmevan.lestorage.model.device.bean.OneOSFile;
import com.valmevan.lestorage.model.transfer.DownloadElement;
import com.valmevan.lestorage.model.transfer.TransferState;
import com.valmevan.lestorage.repository.database.bean.TransferHistory;
import com.valmevan.lestorage.repository.database.dao.TransferHistoryDao;
import com.valmevan.lestorage.service.FusionService;
import com.valmevan.lestorage.ui.BaseActivity;
import com.valmevan.lestorage.utils.EmptyUtils;
import com.valmevan.lestorage.widget.toast.ToastHelper;

import java.util.ArrayList;
import java.util.Iterator;

public class FileDownloadManager {
    private static final String TAG = "FileDownloadManager";
    private BaseActivity mActivity;
    private boolean isSafeBox = false;
    private OnManageCallback callback;

    public FileDownloadManager(BaseActivity mActivity, OnManageCallback callback) {
        this.mActivity = mActivity;
        this.callback = callback;
    }

    /**
     * 下载文件
     */
    public void manage(ArrayList<OneOSFile> selectedList) {
        if (EmptyUtils.isEmpty(selectedList)) {
            ToastHelper.showToast(R.string.tip_select_file);
            return;
        }

        // Working copy: refused files are removed from it through the iterator, and the history
        // thread reads it afterwards, so the caller's list is left untouched.
        ArrayList<OneOSFile> finalSelectedList = new ArrayList<>(selectedList);

        FusionService fusionService = MyApplication.getService();
        // Every file in this call goes to the same save path, read once from the user settings.
        String savePath = LoginManage.getInstance().getUserSettings().getDownloadPath();
        Iterator<OneOSFile> iterator = finalSelectedList.iterator();
        while (iterator.hasNext()) {
            OneOSFile oneOSFile = iterator.next();
            if (fusionService != null) {
                long id = fusionService.addDownloadTask(oneOSFile, savePath);
                // A negative id means the service did not add the task. Removing the file here
                // keeps it out of the history rows written below.
                if (id < 0) {
                    //下载任务添加失败
                    iterator.remove();
                }
            }
        }
        // The toast and the DOWNLOAD callback fire at once, reporting success only when at least
        // one task was added, and before the history thread has finished.
        boolean added = !finalSelectedList.isEmpty();
        if (added) {
            ToastHelper.showToast(R.string.download_task_add_success);
        }
        // The history rows are built and inserted on a plain thread so the caller does not wait on
        // the database. Nothing is reported back from it.
        new Thread() {
            @Override
            public void run() {
                ArrayList<TransferHistory> histories = new ArrayList<>();
                for (OneOSFile file : finalSelectedList) {
                    DownloadElement element = new DownloadElement(file, savePath);
                    // The user id and device serial are read from LoginManage for each file inside
                    // the thread, not captured before it starts.
                    String uid = LoginManage.getInstance().getUserInfo().getUid(); //用户id
                    String sn = LoginManage.getInstance().getDeviceInfo().getSn();
                    Log.d(TAG, "run: file path " + file.getPath());
                    //初始化一条下载记录
                    TransferHistory history = new TransferHistory(null, uid, sn, TransferHistoryDao.getTransferType(true),
                            element.getSrcName(), element.getSrcPath(), element.getToPath(), element.getSize(),
                            0L, System.currentTimeMillis(), false, false, element.getFile().isDirectory());
                    history.setShowPath(element.getToPath());
                    // Each new row starts in the WAIT state with 0 bytes done and the current time
                    // as its start stamp.
                    history.setState(TransferState.WAIT.getName());
                    // Only device paths beginning with "safebox/" are flagged as safe-box
                    // transfers; for example, "safebox/a.jpg" is true and "photos/a.jpg" is false.
                    history.setSafeBox(file.getPath().startsWith("safebox/"));

                    histories.add(history);
                    Log.d(TAG, "history: " + history.toString());
                }
                // Skipped when every file was dropped, so an empty batch is not inserted.
                if(!EmptyUtils.isEmpty(histories)) {
                    TransferHistoryDao.insert(histories);//插入数据库
                }
            }
        }.start();

        // The callback is optional here, and added is true only when at least one file is still in
        // the working list.
        if(this.callback != null) {
            this.callback.onComplete(FileManageAction.DOWNLOAD, added, "");
        }
    }
}
