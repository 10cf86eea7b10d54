/*
 * Shows a modal dialog with a circular progress bar while a OneOSFile downloads to the user's
 * download folder, then opens the finished file in another app. The constructor builds and shows
 * the dialog. doDownload then starts a one-shot worker thread that creates a DownloadElement and a
 * DownloadFileAPI and starts the transfer. Progress callbacks are posted back to the UI thread.
 * Completion opens the file through a FileProvider URI and dismisses the dialog, and dismiss also
 * stops any running transfer and removes its temporary file.
 */
package com.valmevan.lestorage.widget;

import android.app.Dialog;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;
import android.os.Message;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.TextView;

import androidx.core.content.FileProvider;

import com.alvoza.midialog.Utils;
import com.valmevan.lestorage.MyApplication;
import com.valmevan.lestorage.R;
import com.valmevan.lestorage.model.LoginManage;
import com.valmevan.lestorage.model.device.api.DownloadFileAPI;
import com.valmevan.lestorage.model.device.bean.OneOSFile;
import com.valmevan.lestorage.model.device.bean.OneOSFileType;
import com.valmevan.lestorage.model.phone.api.DeleteFileAPI;
import com.valmevan.lestorage.model.transfer.DownloadElement;
import com.valmevan.lestorage.model.transfer.OnTransferStatusListener;
import com.valmevan.lestorage.repository.glide.CircleProgressView;
import com.valmevan.lestorage.ui.BaseActivity;
import com.valmevan.lestorage.utils.MIMETypeUtils;
import com.valmevan.lestorage.widget.toast.ToastHelper;

import java.io.File;

/**
 * @Description: 下载进度条
 */
public class DownloadView {
    private static final String TAG = "DownloadView";
    private BaseActivity mContext;
    private Dialog dialog;
    private TextView mTitleTv;
    private Button mMiddleBtn;
    private Button mConfirmBtn;
    private Button mCancelBtn;
    private CircleProgressView progressView;
    private OneOSFile oneOSFile;
    private OneOSFileType fileType;
    private boolean isShare = true;
    /**
     * Created lazily on the worker thread in downloadFile and reset to null by dismiss, so it is
     * non-null only while a transfer may be running.
     */
    private DownloadFileAPI downloadFileAPI = null;
    private DownloadElement downloadElement = null;
    private OnItemClickListener mListener;
    private Handler childHandler;
    /**
     * savePath and localFilename are set in doDownload and read again when the download completes.
     */
    private String savePath;
    private String localFilename;

    public DownloadView(BaseActivity context, OneOSFile oneOSFile) {
        // With a null activity or file the constructor stops here, leaving the dialog and every
        // other field null.
        if (context == null || oneOSFile == null) {
            Log.d(TAG, "UpgradePopupView: context == null");
            return;
        }
        this.mContext = context;
        this.oneOSFile = oneOSFile;
        View dialogView = LayoutInflater.from(context).inflate(R.layout.layout_download_view, null);
        mTitleTv = dialogView.findViewById(R.id.txt_dialog_title);
        mTitleTv.setText("正在加载，请稍候…");
        mMiddleBtn = dialogView.findViewById(R.id.btn_dialog_mid);
        mMiddleBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The transfer is stopped before dismissing. The listener is then called without a
                // null check, so setOnItemClickListener must be called before the user can press
                // this button.
                if (downloadFileAPI != null) {
                    downloadFileAPI.stopDownload();
                }
                dismiss();
                mListener.onItemClick(mMiddleBtn);
            }
        });
        progressView = dialogView.findViewById(R.id.progress_download);

        dialog = new Dialog(context, R.style.LenovoDialogTheme);
        Window window = dialog.getWindow();
        // Pads the window 38 dp on each side, and with the MATCH_PARENT width below, the dialog
        // fills the screen width minus those margins.
        window.getDecorView().setPadding(Utils.dip2Px(context, 38), 0, Utils.dip2Px(context, 38), 0);
        WindowManager.LayoutParams lp = window.getAttributes();
        lp.width = WindowManager.LayoutParams.MATCH_PARENT;
        lp.height = WindowManager.LayoutParams.WRAP_CONTENT;
        window.setAttributes(lp);
        dialog.setContentView(dialogView);
        // The back key can close the dialog, but a touch outside it cannot.
        dialog.setCancelable(true);
        dialog.setCanceledOnTouchOutside(false);
        dialog.getWindow().setGravity(Gravity.CENTER_VERTICAL);
        // Showing is skipped once the activity is destroyed, since its window can no longer host a
        // dialog.
        if (!mContext.isDestroyed()) {
            dialog.show();
        }
    }

    public void setOnItemClickListener(OnItemClickListener listener) {
        mListener = listener;
    }

    public void setFileType(OneOSFileType fileType) {
        this.fileType = fileType;
    }

    public void dismiss() {
        if (dialog != null && dialog.isShowing()) {
            dialog.dismiss();
        }
        // Besides hiding the dialog, a live transfer is stopped and its temporary file, made of
        // the element's target folder plus its temporary name, is deleted. Errors from the delete
        // are only printed.
        if (downloadFileAPI != null) {
            downloadFileAPI.stopDownload();
            downloadFileAPI = null;
            if (downloadElement != null) {
                try {
                    String path = downloadElement.getToPath() + File.separator + downloadElement.getTmpName();
                    new DeleteFileAPI().delete(new File(path));
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }
    }

    public void doDownload() {
        // Files go into a Files subfolder of the user's configured download path, under the remote
        // file's own name.
        savePath = LoginManage.getInstance().getUserSettings().getDownloadPath() + "/Files";
        localFilename = oneOSFile.getName();
        File file = new File(savePath + File.separator + localFilename);
        // Any existing local copy with that name is removed first, so the download writes a fresh
        // file.
        if(file.exists()){
            file.delete();
        }
        // Each call starts its own HandlerThread and posts message 1 to it, so the download runs
        // off the UI thread.
        HandlerThread mWorkThread = new HandlerThread("downloadImage");
        mWorkThread.start();
        childHandler = new Handler(mWorkThread.getLooper(), new ChildCallback());
        Message msg = new Message();
        msg.what = 1;
        childHandler.sendMessage(msg);
    }

    private class ChildCallback implements Handler.Callback {

        @Override
        public boolean handleMessage(Message msg) {
            switch (msg.what) {
                case 1:
                    downloadFile();
                    // After downloadFile returns, the looper quits safely, which ends this thread
                    // once the message is handled.
                    Looper.myLooper().quitSafely();
                    break;
            }
            return false;
        }
    }

    /**
     * 下载文件
     */
    private void downloadFile() {
        // The element and API are created only if absent, so a repeated call reuses the same
        // transfer objects.
        if (downloadElement == null) {
            downloadElement = new DownloadElement(oneOSFile, savePath);
        }

        if (downloadFileAPI == null) {
            downloadFileAPI = new DownloadFileAPI(downloadElement, new OnTransferStatusListener<DownloadElement>() {

                @Override
                public void onStart(DownloadElement downloadElement) {

                }

                @Override
                public void onTransmission(DownloadElement data) {
                    long length = data.getLength();
                    long totalLength = data.getSize();

                    // Progress is computed in long arithmetic before the cast, so 512 of 2048
                    // bytes gives 51200 / 2048 = 25. A size of 0 is reported as 100 to avoid
                    // dividing by zero.
                    int progress = 100;
                    if (totalLength != 0) {
                        progress = (int) (length * 100 / totalLength);
                    }
                    updateUI(progress);
                }

                @Override
                public void onComplete(DownloadElement data) {
                    long length = data.getLength();
                    long totalLength = data.getSize();

                    int progress = 100;
                    if (totalLength != 0) {
                        progress = (int) (length * 100 / totalLength);
                    }
                    // The file is opened only when the reported length reaches the full size, and
                    // in every case the dialog is dismissed afterwards.
                    if (progress >= 100) {
                        updateUI(100);
                        File oldFile = new File(savePath + File.separator + oneOSFile.getName());
                        File newFile = new File(savePath + File.separator + localFilename);
                        File file;
                        // If the rename fails, the file is opened under its original path instead.
                        if (!oldFile.renameTo(newFile)) {
                            file = oldFile;
                        } else {
                            file = newFile;
                        }
                        openFile(file, oneOSFile);
                    }
                    // This runs while downloadFileAPI is still set, so dismiss also stops the API
                    // and deletes the temporary file named by the element.
                    dismiss();
                }
            });
        }
        // Starts the transfer, and progress and completion come back through the listener above.
        downloadFileAPI.doOkhttpDownload();
    }

    private void updateUI(int progress) {
        // Transfer callbacks arrive off the UI thread, so the view update is posted to the
        // activity's UI thread.
        mContext.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                progressView.setProgress(progress);
            }
        });
    }

    private void openFile(File file, OneOSFile oneOSFile) {
        try {
            Intent intent = new Intent();
            // The MIME type is derived from the remote file's name, not from the local file.
            String mimeType = MIMETypeUtils.getMIMEType(oneOSFile.getName());
            Log.d(TAG, "Open OneOS file: " + file.getPath() + "; type: " + mimeType);
            // NEW_TASK is required because the activity is started from the application context
            // rather than from an activity.
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            intent.setAction(Intent.ACTION_VIEW);
            // The authority is the package name plus .fileprovider. It must match a FileProvider
            // declared for this app whose paths cover the save folder, or getUriForFile throws.
            intent.setDataAndType(FileProvider.getUriForFile(mContext,
                    mContext.getPackageName() + ".fileprovider", file), mimeType);
            // Lets the receiving app read the content URI without holding storage permission
            // itself.
            intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
            MyApplication.getAppContext().startActivity(intent);
        } catch (ActivityNotFoundException e) {
            e.printStackTrace();
            // When no installed app handles the type, the user sees an error toast instead.
            ToastHelper.showToast(R.string.error_app_not_found_to_open_file);
        }
    }

    /**
     * Callback for the middle button, which receives that button after the download is stopped and
     * the dialog dismissed.
     */
    public interface OnItemClickListener {
        void onItemClick(Button btn);
    }
}
