/*
 * Queues local files for upload to a device. manage rejects an empty selection with a toast.
 * Otherwise it starts a background thread that turns each LocalFile into an UploadElement and a
 * matching TransferHistory record in WAIT state, saves all records in one insert, then hands the
 * elements to the FusionService upload queue. The callback is told success right after the thread
 * starts, before any record is written, so it means the work was scheduled, not finished.
 */
package com.valmevan.lestorage.model.device.fileManager;

import android.os.SystemClock;
import android.util.Log;

import com.valmevan.lestorage.MyApplication;
import com.valmevan.lestorage.R;
import com.valmevan.lestorage.model.LoginManage;
import com.valmevan.lestorage.model.phone.bean.LocalFile;
import com.valmevan.lestorage.model.transfer.TransferState;
import com.valmevan.lestorage.model.transfer.UploadElement;
import com.valmevan.lestorage.repository.database.bean.TransferHistory;
import com.valmevan.lestorage.repository.database.dao.TransferHistoryDao;
import com.valmevan.lestorage.service.FusionService;
import com.valmevan.lestorage.ui.BaseActivity;
import com.valmevan.lestorage.utils.EmptyUtils;
import com.valmevan.lestorage.utils.FileUtils;
import com.valmevan.lestorage.widget.toast.ToastHelper;

import java.util.ArrayList;

public class FileUploadManager {

    private static final String TAG = FileUploadManager.class.getSimpleName();

    private BaseActivity mActivity;
    private FileUploadManager.OnManageCallback callback;

    public FileUploadManager(BaseActivity activity, FileUploadManager.OnManageCallback callback) {
        this.mActivity = activity;
        this.callback = callback;
    }

    /**
     * Two-argument callback nested here; it is a separate type from the package-level
     * OnManageCallback that also carries a FileManageAction.
     */
    public interface OnManageCallback {
        void onComplete(boolean success, String msg);
    }

    public void manage(String path, String showPath, ArrayList<LocalFile> fileList) {
        // An empty or null selection ends here with a toast and no callback at all.
        if (EmptyUtils.isEmpty(fileList)) {
            ToastHelper.showToast(R.string.tip_select_file);
            return;
        }
        FusionService fusionService = MyApplication.getService();
        Thread thread = new Thread() {
            @Override
            public void run() {
                // currentThreadTimeMillis counts CPU time of this worker thread, so the final log
                // leaves out time spent waiting on the database or the service.
                long time = SystemClock.currentThreadTimeMillis();
                ArrayList<TransferHistory> historyList = new ArrayList<>();
                ArrayList<UploadElement> uploadElements = new ArrayList<>();
                // One overwrite setting is read once and applied to every file in the batch.
                int overwrite = LoginManage.getInstance().getUserSettings().getOverwriteType();
                Log.d(TAG, "run: overwrite is " + overwrite);
                for (LocalFile localFile : fileList) {
                    UploadElement uploadElement = new UploadElement(localFile.getFile(), path);
                    if (!EmptyUtils.isEmpty(showPath)) {
                        uploadElement.setShowPath(FileUtils.formatPath(showPath));
                    }
                    uploadElement.setOverwrite(overwrite);

                    String uid = LoginManage.getInstance().getUserInfo().getUid();
                    String sn = LoginManage.getInstance().getDeviceInfo().getSn();
                    // Record fields are copied from the UploadElement so the stored history
                    // matches the queued task; the timestamp is wall-clock time and the directory
                    // flag comes from the source file.
                    TransferHistory transfer = new TransferHistory(null, uid, sn, TransferHistoryDao.getTransferType(false),
                            uploadElement.getSrcName(), uploadElement.getSrcPath(), uploadElement.getToPath(), uploadElement.getSize(),
                            0L, System.currentTimeMillis(), false, false, uploadElement.getFile().isDirectory());
                    // The record stores showPath as given, while the element above stores it after
                    // FileUtils.formatPath.
                    if (!EmptyUtils.isEmpty(showPath)) {
                        transfer.setShowPath(showPath);
                    }
                    transfer.setOverwrite(overwrite);
                    transfer.setState(TransferState.WAIT.getName());
                    // Destinations under "safebox/" are flagged per record; the queue call below
                    // makes the same prefix test on the shared target path.
                    transfer.setSafeBox(uploadElement.getToPath().startsWith("safebox/"));

                    historyList.add(transfer);
                    uploadElements.add(uploadElement);
                }
                if (!EmptyUtils.isEmpty(historyList)) {
                    // Records are saved before tasks are queued; the insert result is only logged,
                    // so a failed insert does not stop the upload tasks.
                    boolean ret = TransferHistoryDao.insert(historyList);
                    Log.d(TAG, "run: ret " + ret);
                    int count = fusionService.addUploadListTask(uploadElements, path.startsWith("safebox/"));
                    Log.d(TAG, "run: count " + count);
                }
                Log.d(TAG, "add task use time " + (SystemClock.currentThreadTimeMillis() - time));
            }
        };
        thread.start();
        if (callback != null) {
            callback.onComplete(true, "");
        }
    }
}
