/*
 * Makes and uploads a thumbnail for a picture or video that has already been sent to the device.
 * Pictures between 100 KB and 20 MB are compressed with Luban into the external cache dir. Videos
 * get one frame grabbed with MediaMetadataRetriever and written as a JPEG into the cache dir. Both
 * paths end in uploadThumb, which posts the image with the original file's device path and the
 * thumbnail size. Results and errors are only logged, with no retry and no listener call.
 */
package com.valmevan.lestorage.model.device.api;

import android.content.Context;
import android.graphics.Bitmap;
import android.media.MediaMetadataRetriever;
import android.util.Log;

import com.valmevan.lestorage.MyApplication;
import com.valmevan.lestorage.model.LoginManage;
import com.valmevan.lestorage.model.transfer.TransferState;
import com.valmevan.lestorage.model.transfer.UploadElement;
import com.valmevan.lestorage.repository.Retrofit.RetrofitManager;
import com.valmevan.lestorage.repository.luban.Luban;
import com.valmevan.lestorage.utils.EmptyUtils;
import com.valmevan.lestorage.utils.FileUtils;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

import okhttp3.MediaType;
import okhttp3.MultipartBody;
import okhttp3.RequestBody;
import okhttp3.ResponseBody;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

public class UploadThumbAPI {
    public static final String TAG = "UploadThumbAPI";

    private static final long KB = 1024;
    private static final long MB = 1024 * 1024;

    // 100K
    public static final long MIN_COMPRESS_IMG_SIZE = 100 * KB;
    // 20M;
    public static final long MAX_COMPRESS_IMG_SIZE = 20 * MB;

    private UploadElement uploadElement;
    private Context context;

    public UploadThumbAPI(UploadElement uploadElement) {
        this.uploadElement = uploadElement;
        this.context = MyApplication.getAppContext();
    }

    public void upload() {

        if (FileUtils.isPictureFile(uploadElement.getSrcName())) {
            compressImage();
        } else if (FileUtils.isVideoFile(uploadElement.getSrcName())) {
            videoThumb();
        }

    }

    private void compressImage() {
        long fileSize = uploadElement.getSize();

        // Sizes below 100 KB or at or above 20 MB get no thumbnail. The element is still marked
        // COMPLETE, which is the only state change this class makes.
        if (fileSize < MIN_COMPRESS_IMG_SIZE || fileSize >= MAX_COMPRESS_IMG_SIZE) {
            Log.d(TAG, "Invalid image size, pass it: " + fileSize);
            uploadElement.setState(TransferState.COMPLETE);
            return;
        }

        try {
            // getExternalCacheDir may return null; the resulting exception is caught below and
            // only logged.
            File cacheDir = context.getExternalCacheDir();
            Luban.with(context)
                    .load(uploadElement.getFile())
                    .ignoreBy(100)
                    .setTargetDir(cacheDir.getPath())
                    .setCompressListener(new Luban.OnCompressListener() {
                        @Override
                        public void onStart() {
                        }

                        // Compression runs with callbacks; only a successful result leads to an
                        // upload, and errors are just logged.
                        @Override
                        public void onSuccess(File file) {
                            Log.d(TAG, "onSuccess: file path is " + file.getAbsolutePath());
                            uploadThumb(file);
                        }

                        @Override
                        public void onError(Throwable e) {
                            Log.d(TAG, "compress image failed, " + uploadElement.getSrcPath());
                        }
                    }).launch();
        } catch (Exception e) {
            Log.e(TAG, "image commpress error, msg is  " + e);
        }

    }

    private void videoThumb() {
        if (!FileUtils.isVideoFile(uploadElement.getSrcName())) {
            return;
        }
        MediaMetadataRetriever mmr = new MediaMetadataRetriever();
        try {
            //set dataSource
            mmr.setDataSource(uploadElement.getSrcPath());
        } catch (Exception e) {
            e.printStackTrace();
            FileUtils.releaseRetriever(mmr);
            return;
        }

        // Duration is read as a millisecond string. Without it, no frame is taken and the
        // retriever is released.
        String duration = mmr.extractMetadata(MediaMetadataRetriever.METADATA_KEY_DURATION);
        if (EmptyUtils.isEmpty(duration)) {
            FileUtils.releaseRetriever(mmr);
            return;
        }
        File cacheDir = context.getExternalCacheDir();
        String videoName = uploadElement.getSrcName();
        // Swaps the extension, so "clip.mp4" becomes "clip.png" in the cache dir. Any older file
        // with that name is deleted first.
        videoName = videoName.substring(0, videoName.lastIndexOf("."));
        videoName += ".png";
        File file = null;
        if (cacheDir != null) {
            file = new File(cacheDir.getAbsolutePath() + "/" + videoName);
        }

        if (file != null && file.exists()) {
            file.delete();
        }
        FileOutputStream fos = null;
        try {
            long time = 0;

            try {
                // Seconds from milliseconds. Returning here still runs the finally block, so the
                // retriever is released.
                time = Long.parseLong(duration) / 1000;
            } catch (NumberFormatException e) {
                return;
            }
            Bitmap bitmap;
            // getFrameAtTime takes microseconds. Videos longer than 30 s use the frame at 30 s,
            // and shorter ones use the integer midpoint. For example, 7000 ms gives 7 s, 3 s and
            // 3000000 µs.
            if (time > 30) {
                bitmap = mmr.getFrameAtTime(30 * 1000000);
            } else {
                bitmap = mmr.getFrameAtTime((time / 2) * 1000000);
            }
            if (file == null) {
                return;
            }
            fos = new FileOutputStream(file);
            // The frame is stored as a JPEG at quality 40 under the .png name. Only a successful
            // compress leads to an upload.
            if (bitmap != null && bitmap.compress(Bitmap.CompressFormat.JPEG, 40, fos)) {
                fos.flush();
                fos.close();
                if (file.exists()) {
                    uploadThumb(file);
                }
            }
        } catch (IOException e) {
            e.printStackTrace();
        } finally {
            if (fos != null) {
                try {
                    fos.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
            FileUtils.releaseRetriever(mmr);
        }
    }

    private void uploadThumb(File file) {
        // Without a login, nothing is sent, and the cached thumbnail stays on disk.
        if (!LoginManage.getInstance().isLogin()) {
            return;
        }

        if (file == null || !file.exists()) {
            Log.e(TAG, "File does not exist");
            return;
        }

        // Create a RequestBody from the file
        RequestBody requestFile = RequestBody.create(file, MediaType.parse("image/jpeg"));

        // Create MultipartBody.Part using the file
        MultipartBody.Part body = MultipartBody.Part.createFormData("file", file.getName(), requestFile);

        // Create a RequestBody for the filename parameter
        RequestBody filenameBody = RequestBody.create(uploadElement.getToPath() + uploadElement.getSrcName(), MediaType.parse("text/plain"));
        RequestBody sizeBody = RequestBody.create(String.valueOf(file.length()), MediaType.parse("text/plain"));

        DeviceAPI deviceAPI = RetrofitManager.getDeviceRetrofit(DeviceAPI.class);
        // The response is only logged; failure does not change the element's state.
        deviceAPI.uploadThumb(body, filenameBody, sizeBody).enqueue(new Callback<ResponseBody>() {
            @Override
            public void onResponse(Call<ResponseBody> call, Response<ResponseBody> response) {
                if (response.isSuccessful()) {
                    try {
                        Log.d(TAG, "onResponse: " + response.body().string());
                    } catch (IOException e) {
                        e.printStackTrace();
                    }
                } else {
                    Log.e(TAG, "onResponse: " + response.message());
                }
            }

            @Override
            public void onFailure(Call<ResponseBody> call, Throwable t) {
                Log.e(TAG, "onFailure: " + t.getMessage());
            }
        });
    }

}
