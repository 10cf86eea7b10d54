/*
 * Binds each TransferElement to a row showing its name, sizes, state and a thumbnail or type icon.
 * onBindViewHolder first splits active transfers from finished records, and each branch sets the
 * status texts, progress bar and visibility for its states. It then chooses the icon. Downloads of
 * pictures or videos load a server thumbnail built from the LoginManage session. Uploads and other
 * files go through showFileIcon, which reads the file at the element's source path. Because rows
 * are recycled, every state branch sets visibility explicitly so no settings are left over from a
 * previous element.
 */
package com.valmevan.lestorage.model.adapter;

import android.annotation.SuppressLint;
import android.content.Context;
import android.net.Uri;
import android.os.Environment;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ProgressBar;

import androidx.annotation.NonNull;

import com.bumptech.glide.Glide;
import com.bumptech.glide.request.RequestOptions;
import com.chad.library.adapter4.BaseQuickAdapter;
import com.chad.library.adapter4.viewholder.QuickViewHolder;
import com.valmevan.lestorage.R;
import com.valmevan.lestorage.constant.DeviceURLs;
import com.valmevan.lestorage.model.LoginManage;
import com.valmevan.lestorage.model.phone.bean.LocalFile;
import com.valmevan.lestorage.model.transfer.TransferElement;
import com.valmevan.lestorage.model.transfer.TransferException;
import com.valmevan.lestorage.model.transfer.TransferState;
import com.valmevan.lestorage.utils.FileUtils;
import com.valmevan.lestorage.utils.Utils;

import java.io.File;
import java.util.List;

public class TransferAdapter extends BaseQuickAdapter<TransferElement, QuickViewHolder> {
    private static final String TAG = "TransferAdapter";
    private String mLocalRootPath;

    public TransferAdapter(Context context, List<TransferElement> elements) {
        super(elements);
        this.context = context;
        mLocalRootPath = Environment.getExternalStorageDirectory().getAbsolutePath();
    }

    private Context context;

    @Override
    protected QuickViewHolder onCreateViewHolder(Context context, @NonNull ViewGroup parent, int viewType) {

        return new QuickViewHolder(R.layout.item_recyclerview_transfer, parent);
    }

    @SuppressLint("WrongConstant")
    @Override
    protected void onBindViewHolder(@NonNull QuickViewHolder holder, int position, TransferElement data) {
        TransferElement element = data;

        ProgressBar progressBar = holder.getView(R.id.progress_speed);
        String srcName = element.getSrcName();
        String filesize = Utils.formatSize(element.getSize());


        ImageView img = holder.itemView.findViewById(R.id.iv_icon);
        // Cancels any Glide load still aimed at this recycled ImageView, so a thumbnail started
        // for an earlier element cannot land on this row after the new icon is set.
        Glide.with(context).clear(img);
        // Non-record elements are transfers still in the queue. Records are finished entries and
        // are drawn with only the size plus a time or a failure marker.
        if (!element.isRecord()) {
            // Sets a default label from the direction first. States not matched below, such as
            // FAILED on a live element, keep this label.
            holder.setText(R.id.tv_status_action, element.isDownload() ? R.string.downloading :
                    R.string.uploading);
            String speed = "";
            // Running and waiting transfers show the pause icon. Only PAUSE switches it to the
            // start icon, so the button always offers the opposite action.
            int status = R.drawable.icon_task_pause;
            TransferState state = element.getState();
            if (state == TransferState.PAUSE) {
                holder.setText(R.id.tv_status_action, R.string.paused);
                status = R.drawable.icon_task_start;
            } else if (state == TransferState.START) {
                holder.setText(R.id.tv_status_action,
                        element.isDownload() ? R.string.downloading : R.string.uploading);
                speed = Utils.formatSize(element.getSpeed()) + "/s";
            } else if (state == TransferState.WAIT) {
                holder.setText(R.id.tv_status_action, R.string.waiting);
            } else if (state == TransferState.CHECKING) {
                holder.setText(R.id.tv_status_action, R.string.checking);
            }
            holder.setText(R.id.tv_progress, Utils.formatSize(element.getLength()) + "/"
                    + filesize);
            holder.setText(R.id.tv_filename, srcName);
            holder.setText(R.id.tv_speed, speed);
            holder.setImageResource(R.id.icon_status, status);
            // Progress shows the fraction from getLoadRatio, capped at 100.
            progressBar.setProgress(getLoadRatio(element));

            // Reverses the GONE that the record branch may have set on this recycled view. tv_time
            // is made invisible rather than gone, so it still takes up its space.
            holder.setGone(R.id.icon_status, false);
            holder.setVisible(R.id.tv_time, false);
            // While running, the speed and progress bar take the place of the status text. In
            // every other state the status text shows and the two are hidden.
            if (state == TransferState.START) {
                holder.setVisible(R.id.progress_speed, true);
                holder.setVisible(R.id.tv_speed, true);
                holder.setVisible(R.id.tv_status_action, false);

            } else {
                holder.setVisible(R.id.progress_speed, false);
                holder.setVisible(R.id.tv_speed, false);
                holder.setVisible(R.id.tv_status_action, true);
            }
        } else {

            holder.setText(R.id.tv_filename, srcName);
            holder.setText(R.id.tv_progress, filesize);
            // Record rows drop the live-transfer widgets entirely with GONE. For failures,
            // icon_status is then made visible again below.
            holder.setGone(R.id.progress_speed, true);
            holder.setGone(R.id.tv_speed, true);
            holder.setGone(R.id.icon_status, true);
            if (element.getState() == TransferState.FAILED) {
                // A failed record shows the retry icon with the failure text and hides the time.
                holder.setImageResource(R.id.icon_status, R.drawable.icon_task_retry);
                holder.setText(R.id.tv_status_action, R.string.txt_failed);
                holder.setVisible(R.id.icon_status, true);
                holder.setVisible(R.id.tv_status_action, true);
                holder.setVisible(R.id.tv_time, false);
            } else {

                holder.setVisible(R.id.icon_status, false);
                holder.setVisible(R.id.tv_status_action, false);
                holder.setVisible(R.id.tv_time, true);
                // The stored time is divided by 1000 before formatting; for example, 5000 becomes
                // 5.
                holder.setText(R.id.tv_time, Utils.fmtTimeByZone(element.getTime() / 1000));
            }
        }
        // Only downloads fetch a thumbnail from the device, through a URL built from the device
        // address, the current session and the source path. Uploads read the local source file
        // instead.
        if (FileUtils.isPictureOrVideo(element.getSrcName())) {

            if (element.isDownload()) {
                String thumbnailUrl = DeviceURLs.genThumbnailUrl(LoginManage.getInstance().getDeviceInfo().getDeviceUrl(),
                        LoginManage.getInstance().getUserInfo().getSession(), element.getSrcPath());
                if (FileUtils.isPictureFile(element.getSrcName())) {
                    Glide.with(context).load(thumbnailUrl)
                            .apply(new RequestOptions().placeholder(R.drawable.file_icon_pic).error(R.drawable.file_icon_pic)
                                    .centerCrop()).into(img);
                } else if (FileUtils.isVideoFile(element.getSrcName())) {
                    Glide.with(context).load(thumbnailUrl)
                            .apply(new RequestOptions().placeholder(R.drawable.file_icon_video).error(R.drawable.file_icon_video)
                                    .centerCrop()).into(img);
                }
            } else {
                showFileIcon(img, element.getSrcPath());
            }
        } else if (element.getSrcPath().endsWith("/")) {
            img.setImageResource(R.drawable.file_icon_folder);
        } else {
            showFileIcon(img, element.getSrcPath());
        }


    }
    private String getFailedInfo(TransferElement element) {
        if (!Utils.isNetworkAvailable(context)) {
            element.setException(TransferException.NETWORK_UNAVAILABLE);
        }
        String failedStr = null;
        TransferException exception = element.getException();
        if (exception == TransferException.NONE)
            return null;
        if (exception == TransferException.LOCAL_SPACE_INSUFFICIENT) {
            failedStr = context.getResources().getString(R.string.trans_local_space_insufficient);
        } else if (exception == TransferException.SERVER_SPACE_INSUFFICIENT) {
            failedStr = context.getResources().getString(R.string.trans_server_space_insufficient);
        } else if (exception == TransferException.FAILED_REQUEST_SERVER) {
            failedStr = context.getResources().getString(R.string.trans_request_server_exception);
        } else if (exception == TransferException.ENCODING_EXCEPTION) {
            failedStr = context.getResources().getString(R.string.trans_decoding_exception);
        } else if (exception == TransferException.IO_EXCEPTION) {
            failedStr = context.getResources().getString(R.string.trans_io_exception);
        } else if (exception == TransferException.FILE_NOT_FOUND) {
            if (element.isDownload()) {
                failedStr = context.getResources().getString(R.string.trans_touch_file_failed);
            } else {
                failedStr = context.getResources().getString(R.string.file_not_found);
            }
        } else if (exception == TransferException.SERVER_FILE_NOT_FOUND) {
            failedStr = context.getResources().getString(R.string.file_not_found);
        } else if (exception == TransferException.UNKNOWN_EXCEPTION) {
            failedStr = context.getResources().getString(R.string.trans_unknown_exception);
        } else if (exception == TransferException.SOCKET_TIMEOUT) {
            failedStr = context.getResources().getString(R.string.trans_socket_timeout);
        } else if (exception == TransferException.NETWORK_UNAVAILABLE) {
            failedStr = context.getResources().getString(R.string.trans_network_connect_break);
        }
        return failedStr;
    }
    /**
     * Uses float division, so a length of 512 and a size of 2048 give 25. With size 0, a non-zero
     * length gives infinity, which casts to Integer.MAX_VALUE and is clamped to 100. Zero over
     * zero gives NaN, which casts to 0.
     */
    private int getLoadRatio(TransferElement element) {
        int ratio = (int) (((float) element.getLength() / element.getSize()) * 100);
        return ratio > 100 ? 100 : ratio;
    }
    /**
     * Loads GIFs, pictures and videos from the local file through Glide, with a type placeholder
     * that is also used on error. Any other file gets a static icon chosen from its name by
     * FileUtils.fmtFileIcon, and directories get the folder icon.
     */
    private void showFileIcon(ImageView view, String filePath) {
        LocalFile file = new LocalFile(new File(filePath));
        if (FileUtils.isGifFile(file.getName())) {
            Glide.with(context).load(Uri.fromFile(file.getFile()))
                    .apply(new RequestOptions().placeholder(R.drawable.file_icon_pic).error(R.drawable.file_icon_pic)
                            .centerCrop()).into(view);
        } else if (FileUtils.isPictureFile(file.getName())) {
            Glide.with(context).load(Uri.fromFile(file.getFile()))
                    .apply(new RequestOptions().placeholder(R.drawable.file_icon_pic).error(R.drawable.file_icon_pic)
                            .centerCrop()).into(view);
        } else if (FileUtils.isVideoFile(file.getName())) {
            Glide.with(context).load(Uri.fromFile(file.getFile()))
                    .apply(new RequestOptions().placeholder(R.drawable.file_icon_video).error(R.drawable.file_icon_video)
                            .centerCrop()).into(view);
        } else {
            int resId;
            if (file.isDirectory()) {
                if (file.isDownloadDir()) {
                    resId = R.drawable.file_icon_folder;
                } else if (file.isBackupDir()) {
                    resId = R.drawable.file_icon_folder;
                } else {
                    resId = R.drawable.file_icon_folder;
                }
            } else {
                resId = FileUtils.fmtFileIcon(file.getName());
            }
            view.setImageResource(resId);

        }
    }


}
