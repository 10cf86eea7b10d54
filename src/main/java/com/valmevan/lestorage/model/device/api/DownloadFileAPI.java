/*
 * Downloads one remote file from the device into a temporary file under the element's target
 * folder, then moves it to a free name and reports the outcome. doOkhttpDownload resumes from the
 * bytes already held by sending a Range header, while download fetches through Retrofit from
 * offset zero; both hand the response stream to saveData, which writes at the element's current
 * length and then calls completeDownload. Progress, speed, state and error codes are kept on the
 * shared DownloadElement, and the listener hears of success, pause and failure alike through
 * onComplete, so it must read the element's state. stopDownload sets a volatile flag that the copy
 * loop checks before each read.
 */
package com.valmevan.lestorage.model.device.api;

import android.util.Log;

import com.valmevan.lestorage.constant.DeviceURLs;
import com.valmevan.lestorage.model.LoginManage;
import com.valmevan.lestorage.model.transfer.DownloadElement;
import com.valmevan.lestorage.model.transfer.OnTransferStatusListener;
import com.valmevan.lestorage.model.transfer.TransferException;
import com.valmevan.lestorage.model.transfer.TransferState;
import com.valmevan.lestorage.repository.Retrofit.RetrofitManager;
import com.valmevan.lestorage.utils.EmptyUtils;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.io.RandomAccessFile;
import java.net.SocketException;
import java.net.SocketTimeoutException;
import java.util.concurrent.TimeUnit;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;
import okhttp3.ResponseBody;

public class DownloadFileAPI {

    private static final String TAG = "DownloadFileAPI";

    /**
     * Size of each read and write; progress goes out every 32 reads, so notifications are at most
     * 512 KiB apart.
     */
    private static final int HTTP_BUFFER_SIZE = 16 * 1024;

    private DownloadElement downloadElement;

    private OnTransferStatusListener<DownloadElement> listener;

    /**
     * Written by stopDownload and read by the copy loop running in a network callback thread, so
     * volatile makes the change visible without locking.
     */
    private volatile boolean isInterrupt = false;

    /**
     * Content-Length of the body response, assigned only in doOkhttpDownload's streaming callback;
     * completeDownload adds seekPosition to it to get the expected total.
     */
    private String contentLength;

    /**
     * Set to the resume offset when a Range header is sent, and to zero otherwise. On a 206 reply, Content-Length counts just the
     * remaining bytes, so completeDownload adds this offset back.
     */
    private long seekPosition;

    /**
     * Start of the current saveData run, used for the final average speed.
     */
    private long startTime;

    /**
     * Keeps the element, which every step mutates in place, and the listener that receives its
     * progress and outcome.
     */
    public DownloadFileAPI(DownloadElement downloadElement, OnTransferStatusListener<DownloadElement> listener) {
        this.downloadElement = downloadElement;
        this.listener = listener;
    }

    /**
     * Sends the same request twice, asynchronously, and returns at once: the first call only reads
     * headers to record the total size, the second streams the body into saveData. Both use 120
     * second connect and read timeouts.
     */
    public void doOkhttpDownload() {
        // 建立请求
        OkHttpClient client = new OkHttpClient().newBuilder()
                .connectTimeout(120, TimeUnit.SECONDS)
                .readTimeout(120, TimeUnit.SECONDS)
                .retryOnConnectionFailure(true)
                .build();
        downloadElement.setState(TransferState.START);
        // Cleared here so an element paused by stopDownload can run again.
        isInterrupt = false;
        Log.d(TAG, "doHttpDownload: download info is " + downloadElement.toString());
        // A recorded length of zero or less falls back to the temporary file's size on disk; for
        // example, a 2048 byte temporary file makes the request below resume with Range
        // bytes=2048-.
        if (downloadElement.getLength() <= 0) {
            Log.e(TAG, "error position, position must greater than or equal zero");
            downloadElement.setLength(0);
            String tmpPath = downloadElement.getToPath() + File.separator + downloadElement.getTmpName();
            File tmpFile = new File(tmpPath);
            if (tmpFile.exists()) {
                Log.e(TAG, "doHttpDownload: tmp file length is " + tmpFile.length());
                downloadElement.setLength(tmpFile.length());
            }
        }
        final String session = LoginManage.getInstance().getUserInfo().getSession();
        final String path = downloadElement.getFile().getPath();
        final String url = DeviceURLs.genDownloadUrl(LoginManage.getInstance().getDeviceInfo().getDeviceUrl(), session, downloadElement.getFile().getPath());
        Request.Builder builder = new Request.Builder();
        builder.url(url);
        // Reset on every call so a fresh download does not inherit an earlier offset.
        seekPosition = 0;
        if (downloadElement.getLength() > 0) {
            seekPosition = downloadElement.getLength();
            builder.addHeader("Range", "bytes=" + downloadElement.getLength() + "-");
        }

        Request request = builder.build();

        Call call = null;
        try {
            // 用该请求建立一个Call
            call = client.newCall(request);
            // Header-only call: closing the response releases the connection while its headers
            // stay readable. With 1000 bytes held and a Content-Length of 4000, element and file
            // sizes become 5000.
            call.enqueue(new Callback() {
                @Override
                public void onFailure(Call call, IOException e) {

                }

                @Override
                public void onResponse(Call call, Response response) {
                    response.close();
                    if (response.isSuccessful()) {
                        String contentLength = response.header("Content-Length");
                        Log.d(TAG, "doOkhttpDownload: contentLength is " + contentLength);
                        if (!EmptyUtils.isEmpty(contentLength)) {
                            downloadElement.setSize(Long.parseLong(contentLength) + seekPosition);
                            downloadElement.getFile().setSize(Long.parseLong(contentLength) + seekPosition);
                        }
                    }
                }
            });
            // Streaming call: its body is written by saveData on OkHttp's callback thread.
            client.newCall(request).enqueue(new Callback() {
                @Override
                public void onFailure(Call call, IOException e) {
                    Log.e(TAG, "download file request failed: " + e.toString());
                    downloadElement.setState(TransferState.FAILED);
                    downloadElement.setException(TransferException.UNKNOWN_EXCEPTION);
                    returnFailed();
                }

                @Override
                public void onResponse(Call call, Response response) {
                    if (response.isSuccessful()) {
                        contentLength = response.header("Content-Length");
                        saveData(response.body().byteStream());
                    } else {
                        // Non-2xx replies end here: 404 maps to SERVER_FILE_NOT_FOUND, any other
                        // code to FAILED_REQUEST_SERVER, then the listener is told.
                        int code = response.code();
                        Log.e(TAG, "ERROR: status code=" + code);
                        if (code != 200 && code != 206) {
                            downloadElement.setState(TransferState.FAILED);
                            if (code == 404) {
                                downloadElement.setException(TransferException.SERVER_FILE_NOT_FOUND);
                            } else {
                                downloadElement.setException(TransferException.FAILED_REQUEST_SERVER);
                            }
                            returnFailed();
                        }
                    }
                }
            });
        } catch (Exception e) {
            // An exception while building or enqueuing the calls fails the element on the calling
            // thread.
            downloadElement.setState(TransferState.FAILED);
            downloadElement.setException(TransferException.UNKNOWN_EXCEPTION);
            e.printStackTrace();
            returnFailed();
        }
    }

    /**
     * Starts the listener and requests the whole file through Retrofit without a Range header. The
     * body is written from the start of the temporary file.
     */
    public void download() {
        // start download
        if (listener != null) {
            listener.onStart(downloadElement);
        }

        // The range string uses the old length and is only logged; the Retrofit call below carries
        // just the session and the source path.
        String range = "bytes=" + downloadElement.getLength() + "-"
                + downloadElement.getFile().getSize();
        Log.d(TAG, "download: range :" + range);
        downloadElement.setLength(0);
        String session = LoginManage.getInstance().getUserInfo().getSession();
        String path = downloadElement.getSrcPath();

        DeviceAPI deviceAPI = RetrofitManager.getDeviceRetrofit(DeviceAPI.class);
        retrofit2.Call<ResponseBody> call = deviceAPI.downloadFile(session, path);

        call.enqueue(new retrofit2.Callback<ResponseBody>() {
            @Override
            public void onResponse(retrofit2.Call<ResponseBody> call, retrofit2.Response<ResponseBody> response) {

                if (response.isSuccessful()) {
                    // saveData runs on the Retrofit callback thread and reports completion itself.
                    saveData(response.body().byteStream());

                } else {
                    // Same status mapping as the OkHttp path: 404 gives SERVER_FILE_NOT_FOUND,
                    // other codes FAILED_REQUEST_SERVER.
                    int code = response.code();
                    Log.e(TAG, "ERROR: status code=" + code);
                    if (code != 200 && code != 206) {
                        downloadElement.setState(TransferState.FAILED);
                        if (code == 404) {
                            downloadElement.setException(TransferException.SERVER_FILE_NOT_FOUND);
                        } else {
                            downloadElement.setException(TransferException.FAILED_REQUEST_SERVER);
                        }
                        returnFailed();
                    }
                }
            }

            @Override
            public void onFailure(retrofit2.Call<ResponseBody> call, Throwable t) {
                // Transport failures, such as no connection or a timeout before a response, map to
                // UNKNOWN_EXCEPTION.
                downloadElement.setState(TransferState.FAILED);
                downloadElement.setException(TransferException.UNKNOWN_EXCEPTION);
                returnFailed();
            }
        });

    }

    /**
     * save the response stream to the temporary file
     */
    private void saveData(InputStream is) {
        RandomAccessFile raf = null;
        //开始时间
        startTime = System.currentTimeMillis();
        // The write offset starts at the recorded length; startLen keeps it so the final speed
        // counts only bytes received in this run.
        long downloadLen = downloadElement.getLength();
        long startLen = downloadLen;
        try {
            File dir = new File(downloadElement.getToPath());
            // The result of mkdirs is not checked; if the folder is still missing, opening the
            // file below throws FileNotFoundException and the element fails with FILE_NOT_FOUND.
            if (!dir.exists()) {
                dir.mkdirs();
            }
            String tmpPath = downloadElement.getToPath() + File.separator + downloadElement.getTmpName();
            // Mode rw keeps existing bytes, and the seek places new data after them: with 1000
            // bytes held, writing starts at offset 1000.
            raf = new RandomAccessFile(tmpPath, "rw");
            raf.seek(downloadLen);
            byte[] buf = new byte[HTTP_BUFFER_SIZE];
            int len = 0;
            //写入到文件
            int notifiLen = 0;
            long beforeTime = System.currentTimeMillis();
            long notifiByteNum = 0;
            // Ends when read returns -1 or the flag is set; the flag is checked before each read,
            // so a read already blocking still finishes first.
            while (!isInterrupt && (len = is.read(buf, 0, HTTP_BUFFER_SIZE)) >= 0) {
                raf.write(buf, 0, len);
                notifiByteNum += len;
                downloadLen += len;
                // Updated per chunk so that after a pause or a socket error the element holds the
                // offset to resume from.
                downloadElement.setLength(downloadLen);
                //每传送32块数据通知一次进度
                notifiLen += 1;
                if (listener != null) {
                    if (notifiLen == 32) {
                        listener.onTransmission(downloadElement);
                        notifiLen = 0;
                    }
                }
                long curTime = System.currentTimeMillis();
                //每消耗1S更新一次速度
                double intervalTime = ((curTime - beforeTime) / 1000.0);
                // With at least one second since the last update, speed is bytes over seconds:
                // 1,500,000 bytes in 1.5 s gives 1,000,000 bytes per second, then both counters
                // restart.
                if (intervalTime >= 1) {
                    //计算出下载速度
                    long count = (long) (notifiByteNum / intervalTime);

                    beforeTime = System.currentTimeMillis();
                    notifiByteNum = 0;
                    downloadElement.setSpeed(count);
                }
            }
            Log.d(TAG, "saveData: Final downloadLen: " + downloadLen);
            //下载速度
            long elapsed = System.currentTimeMillis() - startTime;
            // Average bytes per second over the bytes received in this session only.
            // An elapsed time of 0 ms would divide by zero, so the byte count is used as is.
            downloadElement.setSpeed(elapsed > 0 ? (downloadLen - startLen) * 1000 / elapsed : downloadLen - startLen);
            downloadElement.setLength(downloadElement.getLength());
            // Reached both at end of stream and after an interrupt; completeDownload tells the two
            // apart by the flag.
            completeDownload(tmpPath, downloadLen);
        } catch (FileNotFoundException e) {
            downloadElement.setState(TransferState.FAILED);
            downloadElement.setException(TransferException.FILE_NOT_FOUND);
            e.printStackTrace();
            returnFailed();
        } catch (SocketTimeoutException | SocketException e) {
            // Socket errors keep the recorded length, so a later doOkhttpDownload resumes from it.
            downloadElement.setState(TransferState.FAILED);
            downloadElement.setException(TransferException.SOCKET_TIMEOUT);
            e.printStackTrace();
            returnFailed();
        } catch (IOException e) {
            Log.e(TAG, downloadElement.getSrcPath()
                    + "  Download failed,  error is " + e);
            downloadElement.setState(TransferState.FAILED);
            downloadElement.setException(TransferException.IO_EXCEPTION);
            e.printStackTrace();
            returnFailed();
        } catch (Exception e) {
            Log.e(TAG, downloadElement.getSrcPath()
                    + "  Download failed,  error is " + e);
            // Resetting the length makes the next doOkhttpDownload take its offset from the
            // temporary file's size instead.
            downloadElement.setLength(0);
            downloadElement.setState(TransferState.FAILED);
            downloadElement.setException(TransferException.UNKNOWN_EXCEPTION);
            e.printStackTrace();
            returnFailed();
        } finally {
            // Both streams are closed on every exit; a close error is only logged and does not
            // change the element's state.
            try {
                if (is != null)
                    is.close();
                if (raf != null)
                    raf.close();
            } catch (IOException e) {
                Log.e(TAG, "Input/Output Stream closed error");
                e.printStackTrace();
            }
        }
    }

    /**
     * Turns the end of saveData into a pause, a failure on a length mismatch, or a completed file
     * under a free name.
     */
    private void completeDownload(String tmpPath, long realLength) {
        if (isInterrupt) {
            // The temporary file is left in place and the element keeps its length, so the
            // download can resume later.
            downloadElement.setState(TransferState.PAUSE);
            Log.d(TAG, "Download interrupt");
            listener.onComplete(downloadElement);
        } else {
            // Expected total is Content-Length plus the resume offset when that header was read,
            // otherwise the stored size: 4000 plus 1000 gives 5000, which must equal realLength.
            long fileLength = downloadElement.getSize();
            if (!EmptyUtils.isEmpty(contentLength)) {
                fileLength = Long.parseLong(contentLength) + seekPosition;
            }
            // An unknown size of zero or less skips the check.
            if (downloadElement.getSize() > 0 && realLength != fileLength) {
                String logMsg = String.format("Download file length[%d] is not equals file real length[%d]", realLength, fileLength);
                Log.e(TAG, logMsg);
                downloadElement.setState(TransferState.FAILED);
                downloadElement.setException(TransferException.UNKNOWN_EXCEPTION);
                returnFailed();
            } else {
                downloadElement.getFile().setSize(fileLength);
                File targetFile = new File(downloadElement.getToPath() + File.separator + downloadElement.getSrcName());
                // Appends _n before the first dot until the name is free: report.pdf becomes
                // report_1.pdf. Each candidate is built from the previous one's name, so a second
                // clash gives report_1_2.pdf.
                int n = 1;
                String newfileName = downloadElement.getSrcName();
                while (targetFile.exists()) {
                    String filename = targetFile.getName();
                    int dot = filename.indexOf(".");
                    if (dot >= 0) {
                        newfileName = filename.substring(0, dot) + "_" + n + filename.substring(dot);
                    } else {
                        newfileName = filename + "_" + n;
                    }
                    targetFile = new File(downloadElement.getToPath() + File.separator + newfileName);
                    n++;
                }
                downloadElement.setToName(newfileName);
                // Moves the temporary file to the chosen name; toName above records that name for
                // the listener.
                new File(tmpPath).renameTo(targetFile);
                downloadElement.setState(TransferState.COMPLETE);
                if (listener != null) {
                    Log.d(TAG, "download over");
                    listener.onComplete(downloadElement);
                }
            }
        }

    }

    /**
     * stop downloading
     */
    public void stopDownload() {
        // Only sets the flag: a running copy loop stops before its next read and completeDownload
        // reports PAUSE, and a later doOkhttpDownload clears it at its start.
        isInterrupt = true;

        Log.d(TAG, "Upload Stopped");
    }

    /**
     * Callers set FAILED and an exception code first; the listener gets the same onComplete as on
     * success and must check the state.
     */
    private void returnFailed() {
        if (listener != null) {
            Log.d(TAG, "download failed");
            listener.onComplete(downloadElement);
        }
    }

}
