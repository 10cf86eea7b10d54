/*
 * Uploads one local file to the device in 2 MB pieces, sending each piece only after the previous
 * one has succeeded. upload() either asks the device whether the target file already exists
 * (getFileInfo) or goes straight to startUpload(). startUpload() works out the chunk to resume
 * from. uploadChunkSequentially() and uploadChunk() then call each other through the request
 * callback until every chunk is sent. Failed chunks are re-sent by handleUploadFailure after a
 * delay. The listener hears onStart, onTransmission before each chunk, and onComplete on finish,
 * failure or pause, with the element's state telling these apart.
 */
package com.valmevan.lestorage.model.device.api;

import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.valmevan.lestorage.model.LoginManage;
import com.valmevan.lestorage.model.device.bean.UploadRequest;
import com.valmevan.lestorage.model.transfer.OnTransferStatusListener;
import com.valmevan.lestorage.model.transfer.TransferException;
import com.valmevan.lestorage.model.transfer.TransferState;
import com.valmevan.lestorage.model.transfer.UploadElement;
import com.valmevan.lestorage.repository.Retrofit.RetrofitManager;
import com.valmevan.lestorage.utils.FileUtils;
import com.valmevan.lestorage.utils.Utils;

import io.reactivex.rxjava3.schedulers.Schedulers;

import java.io.File;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Map;

import okhttp3.MediaType;
import okhttp3.RequestBody;
import okhttp3.ResponseBody;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

public class UploadFileAPI {
    private static final String TAG = "UploadFileAPI";
    private static final int CHUNK_SIZE = 2 * 1024 * 1024; // 2MB chunks
    private static final int RETRY_DELAY_MS = 2000; // 2 seconds delay between retries
    private static final int HTTP_UPLOAD_RETRY_TIMES = 10;
    private UploadElement uploadElement;
    private OnTransferStatusListener statusListener;

    private boolean isPaused = false;
    private int retryCount = 0;
    /**
     * Sent as the "overwrite" form field of every chunk; upload() replaces this default whenever
     * the user is logged in.
     */
    private int overwrite = 2;
    private long startTime;

    public UploadFileAPI(UploadElement uploadElement) {
        this.uploadElement = uploadElement;
    }

    public UploadFileAPI(UploadElement uploadElement, OnTransferStatusListener statusListener) {
        this.uploadElement = uploadElement;
        this.statusListener = statusListener;
    }

    public void setStatusListener(OnTransferStatusListener statusListener) {
        this.statusListener = statusListener;
    }

    public void upload() {
        uploadElement.setState(TransferState.START);
        if (statusListener != null) {
            statusListener.onStart(uploadElement);
        }

        // If the user is not logged in or has no settings, nothing else runs and the element stays
        // in START.
        if (LoginManage.getInstance().isLogin() && LoginManage.getInstance().getUserSettings() != null) {
            // Backups always run the existence check and send overwrite=1. Other actions run the
            // check only when the element's overwrite is 0, which is also sent as 1. Any other
            // value uploads straight away and is sent unchanged.
            if (uploadElement.getUploadAction().equalsIgnoreCase("backup")) {
                overwrite = 1;
                getFileInfo();
            } else {
                overwrite = uploadElement.getOverwrite();
                if (overwrite == 0) {
                    overwrite = 1;
                    getFileInfo();
                } else {
                    startUpload();
                }
            }
        }

    }

    private void getFileInfo() {
        String toPath = uploadElement.getToPath();
        // Adds a trailing separator so the directory and file name join into one device path; the
        // changed path is also stored back on the element for later chunk requests.
        if (!toPath.endsWith(File.separator)) {
            toPath = toPath + File.separator;
        }

        uploadElement.setToPath(toPath);

        String devFilePath = toPath + uploadElement.getSrcName();

        DeviceAPI deviceAPI = RetrofitManager.getDeviceRetrofit(DeviceAPI.class);
        Map<String, Object> params = new HashMap<>();
        params.put("path", devFilePath);
        deviceAPI.getAttr(params).subscribeOn(Schedulers.io())
                .observeOn(Schedulers.io())
                .subscribe(baseResponse -> {
                    // A zero code is taken to mean the file is already on the device, so the
                    // element completes without sending any bytes. Any other code, or an error
                    // from the call, falls back to a normal upload.
                    if (baseResponse.getCode() == 0) {
                        Log.d(TAG, "device file exist, complete");
                        uploadElement.setState(TransferState.COMPLETE);
                        doComplete();
                    } else {
                        Log.d(TAG, "device file not exist, start upload");
                        startUpload();
                    }
                }, throwable -> {
                    Log.d(TAG, "getFileInfo throwable: " + throwable.getMessage());
                    startUpload();
                });

    }

    private void startUpload() {
        String filePath = uploadElement.getSrcPath();
        String fileName = uploadElement.getSrcName();

        File file = uploadElement.getFile();
        if (!file.exists()) {
            Log.e(TAG, "upload file does not exist");
            uploadElement.setState(TransferState.FAILED);
            uploadElement.setException(TransferException.FILE_NOT_FOUND);
            doComplete();
            return;
        }

        // Rounds up so a short last piece still counts as a chunk. For example, 5 MB gives
        // ceil(2.5) = 3 chunks. An empty file gives 0 chunks and completes at once in
        // uploadChunkSequentially.
        int totalChunks = (int) Math.ceil((double) file.length() / CHUNK_SIZE);
        int startChunk;
        // Resume points are rounded up to a chunk boundary, and length is reset to match. For
        // example, an offset of 3 MB gives startChunk ceil(1.5) = 2, and length becomes 4 MB, so
        // sending starts at byte 4194304.
        if (uploadElement.getOffset() > 0) {
            startChunk = (int) Math.ceil((double) uploadElement.getOffset() / CHUNK_SIZE);
            uploadElement.setLength((long) startChunk * CHUNK_SIZE);
        } else {
            if (uploadElement.getLength() > 0){
                startChunk = (int) Math.ceil((double) uploadElement.getLength() / CHUNK_SIZE);
                uploadElement.setLength((long) startChunk * CHUNK_SIZE);
            } else {
                startChunk = 0;
            }
        }

        uploadChunkSequentially(filePath, fileName, CHUNK_SIZE, startChunk, totalChunks);
    }

    private void uploadChunkSequentially(String filePath, String fileName, int chunkSize, int chunk, int totalChunks) {
        // A pause ends the chain without calling doComplete, because pauseUpload has already
        // notified the listener. Running past the last chunk marks the element COMPLETE.
        if (isPaused || chunk >= totalChunks) {
            if (!isPaused) {
                uploadElement.setState(TransferState.COMPLETE);

                // Thumbnails are requested for every finished upload except those whose target
                // path starts with "safebox/".
                if (!uploadElement.getToPath().startsWith("safebox/")) {
                    UploadThumbAPI uploadThumbAPI = new UploadThumbAPI(uploadElement);
                    uploadThumbAPI.upload();
                }

                doComplete();
            }
            return;
        }

        if (statusListener != null) {
            statusListener.onTransmission(uploadElement);
        }

        // Per-chunk start time, read by the response callback to compute speed.
        startTime = System.currentTimeMillis();
        // The next chunk is started only from this success callback, so at most one chunk request
        // is in flight and chunks reach the device in order.
        uploadChunk(filePath, fileName, chunkSize, chunk, totalChunks, () -> {
            // After upload the chunk, move to the next one
            uploadChunkSequentially(filePath, fileName, chunkSize, chunk + 1, totalChunks);
        });
    }

    private void uploadChunk(String filePath, String fileName, int chunkSize, int chunk, int totalChunks, Runnable onSuccess) {
        if (isPaused) {
            return;
        }

        Log.d(TAG, "uploadChunk: " + chunk);
        Log.d(TAG, "totalChunks: " + totalChunks);

        try (RandomAccessFile raf = new RandomAccessFile(filePath, "r")) {
            long start = (long) chunk * chunkSize;
            // end is inclusive and clipped to the last byte of the file. For example, chunk 2 of a
            // 5 MB file gives start 4194304, end min(6291455, 5242879) = 5242879, and size
            // 1048576.
            long end = Math.min(start + chunkSize - 1, raf.length() - 1);
            int size = (int) (end - start + 1);

            byte[] chunkData = new byte[size];
            raf.seek(start);
            raf.readFully(chunkData);

            // The URL-encoded name goes only into the part's filename header; the "name" field
            // carries the raw name.
            String encodeFileName = URLEncoder.encode(fileName, StandardCharsets.UTF_8.toString());

            Log.d(TAG, "uploadChunk: " + start + " - " + end);

            RequestBody requestFile = RequestBody.create(chunkData, MediaType.parse("multipart/form-data"));
            RequestBody fileSizeBody = RequestBody.create(String.valueOf(raf.length()), MediaType.parse("text/plain"));
            RequestBody fileNameBody = RequestBody.create(fileName, MediaType.parse("text/plain"));
            RequestBody offset = RequestBody.create(String.valueOf(start), MediaType.parse("text/plain"));
            RequestBody toDir = RequestBody.create(uploadElement.getToPath(), MediaType.parse("text/plain"));
            RequestBody thumb = RequestBody.create("upload", MediaType.parse("text/plain"));
            RequestBody overwrite = RequestBody.create(String.valueOf(this.overwrite), MediaType.parse("text/plain"));
            RequestBody action = RequestBody.create(uploadElement.getUploadAction().equalsIgnoreCase("backup") ? "backup" : "upload", MediaType.parse("text/plain"));

            // Header value in Content-Range form, for example "bytes 0-2097151/5242880" for the
            // first chunk of a 5 MB file.
            String range = "bytes " + start + "-" + end + "/" + raf.length();

            Map<String, RequestBody> map = new HashMap<>();

            map.put("name", fileNameBody);// file name
            map.put("size", fileSizeBody);
            map.put("offset", offset); // 每次上传的字节偏移
            map.put("to_dir", toDir); // 服务器工作目录
            map.put("action", action);
            map.put("overwrite", overwrite);
            // Picture uploads also carry a capture time, taken from the photo date or, when that
            // is 0, from the file's last-modified time in seconds. The "thumb" flag is added only
            // for sizes strictly between 100 KB and 20 MB.
            if (FileUtils.isPictureFile(uploadElement.getSrcName())) {
                long fileSize = uploadElement.getSize();

                if (fileSize > UploadThumbAPI.MIN_COMPRESS_IMG_SIZE && fileSize < UploadThumbAPI.MAX_COMPRESS_IMG_SIZE) {
                    map.put("thumb", thumb);
                }

                long sttime = FileUtils.getPhotoDate(uploadElement.getFile());
                Log.d(TAG, "uploadChunk: sttime " + Utils.fmtTimeByZone(sttime));
                if ( sttime == 0 ){
                    sttime = uploadElement.getFile().lastModified() / 1000;
                    Log.d(TAG, "uploadChunk: mdtime " + Utils.fmtTimeByZone(sttime));
                }

                RequestBody st_time = RequestBody.create(String.valueOf(sttime), MediaType.parse("text/plain"));
                map.put("st_time", st_time);
            }
            // Retrofit writes a part-map key inside name="...", so this key closes the name and
            // adds a filename attribute to the same header.
            map.put("file\"; filename=\"" + encodeFileName, requestFile);

            // The pid returned by an earlier chunk response is sent back with the following
            // chunks.
            if (uploadElement.getPid() != null ) {
                RequestBody pid = RequestBody.create(uploadElement.getPid(), MediaType.parse("text/plain"));
                map.put("pid" , pid);
            }

            UploadRequest uploadRequest = new UploadRequest(map, range);

            DeviceAPI deviceAPI = RetrofitManager.getDeviceRetrofit(DeviceAPI.class);
            deviceAPI.uploadFile(uploadRequest.getPartMap(), uploadRequest.getRange())
                    .enqueue(new Callback<ResponseBody>() {
                        @Override
                        public void onResponse(Call<ResponseBody> call, Response<ResponseBody> response) {

                            try {
                                // The pid is read before the status check. A missing body,
                                // non-JSON text or an absent "data"/"pid" is caught and only
                                // printed, and the status check below still runs.
                                String jsonString = response.body().string();
                                Log.d(TAG, "onResponse: " + jsonString);
                                JsonObject jsonObject = JsonParser.parseString(jsonString).getAsJsonObject();

                                String pid = jsonObject.getAsJsonObject("data").get("pid").getAsString();
                                uploadElement.setPid(pid);
                            } catch (Exception e) {
                                e.printStackTrace();
                            }
                            if (response.isSuccessful()) {
                                Log.d(TAG, "Chunk " + chunk + " uploaded successfully");
                                // Update progress
                                long time_diff = System.currentTimeMillis() - startTime;
                                // Integer bytes per millisecond times 1000 gives bytes per second.
                                // For example, 2097151 / 500 = 4194, which becomes 4194000.
                                long speed = (end - start) / time_diff * 1000;
                                uploadElement.setSpeed(speed);

                                // Length counts bytes sent so far and is the value startUpload
                                // resumes from.
                                uploadElement.setLength(end + 1);
                                if (onSuccess != null) {
                                    onSuccess.run();
                                }
                            } else {
                                Log.d(TAG, "Chunk " + chunk + " upload failed: " + response.message());
                                handleUploadFailure(filePath, fileName, chunk, totalChunks, onSuccess, TransferException.FAILED_REQUEST_SERVER);
                            }
                        }

                        @Override
                        public void onFailure(Call<ResponseBody> call, Throwable t) {
                            Log.d(TAG, "Network error: " + t.getMessage());
                            handleUploadFailure(filePath, fileName, chunk, totalChunks, onSuccess, TransferException.FAILED_REQUEST_SERVER);
                        }
                    });


            raf.close();
        } catch (IOException e) {
            e.printStackTrace();
            handleUploadFailure(filePath, fileName, chunk, totalChunks, onSuccess, TransferException.IO_EXCEPTION);
        }
    }


    private void updateProgress(long uploadedBytes, long totalBytes) {
        long percent = (uploadedBytes * 100) / totalBytes;

        long currentTime = System.currentTimeMillis();
        long speed = uploadedBytes / (currentTime - startTime);
        Log.d(TAG, "speed: " + speed);
        uploadElement.setSpeed(speed);

        if (statusListener != null) {
            statusListener.onTransmission(uploadElement);
        }

    }

    /**
     * The flag stops further chunks, but a request already in flight still finishes. Its success
     * callback then reaches uploadChunkSequentially, which returns without completing.
     */
    public void pauseUpload() {
        isPaused = true;
        uploadElement.setState(TransferState.PAUSE);

        if (statusListener != null) {
            statusListener.onComplete(uploadElement);
        }
    }

    /**
     * Only clears the flag and sends nothing. Sending continues only through a new upload() call,
     * which resumes from the element's offset or length.
     */
    public void resumeUpload() {
        isPaused = false;
    }

    private void doComplete() {
        if (statusListener != null) {
            statusListener.onComplete(uploadElement);
        }
    }

    /**
     * retryCount is never reset, so the 10 retries are shared across all chunks of this instance.
     * Each retry re-reads the same chunk after 2 seconds through the main looper. When they are
     * used up, the element fails with the given exception.
     */
    private void handleUploadFailure(String filePath, String fileName, int chunk, int totalChunks, Runnable onSuccess, TransferException exception) {

        if (retryCount < HTTP_UPLOAD_RETRY_TIMES) {
            retryCount++;
            Log.d(TAG, "Retrying chunk " + chunk + ", attempt " + retryCount);
            new Handler(Looper.getMainLooper()).postDelayed(() -> uploadChunk(filePath, fileName, CHUNK_SIZE, chunk, totalChunks, onSuccess), RETRY_DELAY_MS);
        } else {
            Log.d(TAG, "Chunk " + chunk + " upload failed after " + HTTP_UPLOAD_RETRY_TIMES + " attempts");
            uploadElement.setState(TransferState.FAILED);
            uploadElement.setException(exception);
            doComplete();
        }
    }
}
