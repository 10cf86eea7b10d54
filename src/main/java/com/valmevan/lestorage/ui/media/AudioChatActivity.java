/*
 * Lets the user pick an audio file, uploads it to the device chat-audio service, and then polls
 * that task's status until processing ends. With no id extra, the screen follows the latest task
 * and offers the add-file and history buttons; with an id, it shows only that task. Adding a file
 * first checks the server's usage limit, then storage permission, then opens the system picker.
 * The picked file is read into memory on an I/O thread, may be decoded to PCM and wrapped in a WAV
 * container via MediaExtractor and MediaCodec, and is sent as a multipart form. The lastStatus
 * field is shared by the poller and the upload so that the progress dialog is only swapped when
 * the reported status changes.
 */
package com.valmevan.lestorage.ui.media;

import android.content.Intent;
import android.database.Cursor;
import android.media.MediaCodec;
import android.media.MediaExtractor;
import android.media.MediaFormat;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.provider.MediaStore;
import android.util.Pair;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.appcompat.widget.AppCompatButton;

import com.valmevan.lestorage.R;
import com.valmevan.lestorage.constant.HttpErrorNo;
import com.valmevan.lestorage.model.LoginManage;
import com.valmevan.lestorage.model.device.api.DeviceAPI;
import com.valmevan.lestorage.model.device.bean.ChatAudioItem;
import com.valmevan.lestorage.repository.Retrofit.BaseResponse;
import com.valmevan.lestorage.repository.Retrofit.RetrofitManager;
import com.valmevan.lestorage.ui.BaseActivity;
import com.valmevan.lestorage.utils.EmptyUtils;
import com.valmevan.lestorage.utils.PermissionUtils;
import com.valmevan.lestorage.widget.toast.ToastHelper;
import com.hjq.permissions.Permission;
import com.hjq.permissions.XXPermissions;

import io.reactivex.rxjava3.android.schedulers.AndroidSchedulers;
import io.reactivex.rxjava3.core.Single;
import io.reactivex.rxjava3.schedulers.Schedulers;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.RandomAccessFile;
import java.nio.ByteBuffer;

import okhttp3.MediaType;
import okhttp3.MultipartBody;
import okhttp3.RequestBody;

public class AudioChatActivity extends BaseActivity {
    /**
     * Request code that ties the picker result in onActivityResult back to the launch in
     * getChatLimit.
     */
    private static final int REQUEST_CODE_SELECT_AUDIO = 1001;

    /**
     * Id of a single chat task; empty means the screen tracks the latest task and shows the add
     * and history controls.
     */
    private String aid = "";
    private LinearLayout mEmptyLayout;
    private LinearLayout mInfoLayout;
    private TextView mFilenameTv;
    private TextView mChatInfoTv;
    private TextView mReqInfoTv;

    /**
     * Status last shown in the loading dialog; -2 acts as a reset marker, so the next reported
     * status other than -2 replaces the dialog.
     */
    private int lastStatus = -2;


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_audio_chat);

        final Intent intent = getIntent();
        if (intent != null) aid = intent.getStringExtra("");

        initViews();
    }

    @Override
    protected void onResume() {
        super.onResume();

        // Resetting before polling makes the first reply after returning to the screen re-show the
        // matching progress dialog even if the status has not moved.
        lastStatus = -2;
        getLastChatTask();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // Only a successful pick for this request code starts an upload; a cancelled picker does
        // nothing.
        if (requestCode == REQUEST_CODE_SELECT_AUDIO && resultCode == RESULT_OK) {
            Uri audioUri = data.getData();
            uploadAudioFile(audioUri);
        }
    }

    private void initViews() {
        mTitleLayout = $(R.id.layout_title);
        mTitleLayout.setTitle("");
        mTitleLayout.setOnClickBack(this);
        mTitleLayout.setSearchImg(R.drawable.icon_chat_history);
        // The history icon and the add-file button are shown only when no task id was passed, so a
        // screen opened for one item cannot start a new upload.
        mTitleLayout.setSearchImgVisibility(EmptyUtils.isEmpty(aid) ? View.VISIBLE : View.GONE);
        mTitleLayout.setSearchImgClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(AudioChatActivity.this, AudioChatListActivity.class);
                startActivity(intent);
            }
        });

        mEmptyLayout = $(R.id.layout_empty);
        mInfoLayout = $(R.id.layout_audio_title, View.GONE);
        mFilenameTv = $(R.id.tv_filename);
        mChatInfoTv = $(R.id.tv_chat_content);
        mReqInfoTv = $(R.id.tv_chat_req);

        AppCompatButton addFileBtn = $(R.id.btn_add_file, new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                getChatLimit();
            }
        });

        addFileBtn.setVisibility(EmptyUtils.isEmpty(aid) ? View.VISIBLE : View.GONE);
    }

    /**
     * Checks the server quota before letting the user choose a file. When progress has reached the
     * limit, no picker opens and the task view is refreshed instead. Otherwise the picker opens if
     * broad storage access is granted, or a permission request is made and the user must tap
     * again.
     */
    private void getChatLimit() {
        if (LoginManage.getInstance().getDeviceInfo() == null) return;

        DeviceAPI deviceAPI = RetrofitManager.getDeviceRetrofit(DeviceAPI.class);
        compositeDisposable.add(deviceAPI.getChatLimit()
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(response -> {
                    if (response.getCode() == 0) {
                        int limit = response.getData().getLimit();
                        // With limit 5 and progress 5 this branch only refreshes the task view;
                        // with progress 4 the picker path runs.
                        if (response.getData().getProgress() >= limit) {
                            getLastChatTask();
                        } else {
                            if (XXPermissions.isGranted(this, Permission.MANAGE_EXTERNAL_STORAGE)) {
                                Intent intent = new Intent(Intent.ACTION_GET_CONTENT);
                                intent.setType("audio/*");
                                intent.putExtra(Intent.EXTRA_ALLOW_MULTIPLE, false);
                                startActivityForResult(intent, REQUEST_CODE_SELECT_AUDIO);
                            } else {
                                PermissionUtils.requestStoragePermission(this);
                            }
                        }
                    } else {
                        ToastHelper.showToast(HttpErrorNo.getErrorMsg(response.getCode(), response.getMsg()));
                    }
                }, error -> {
                    ToastHelper.showToast(HttpErrorNo.getErrorMsg(error));
                }));
    }

    /**
     * Fetches either the task named by aid or the latest task and renders it. While the status is
     * 0 to 3, it reschedules itself one second later on the main looper, so it acts as a poller.
     * Polling stops on a negative status, a status of 4 or above, an empty result, a failed code
     * or a network error.
     */
    private void getLastChatTask() {
        // Returns before any request when LoginManage has no device info, which also ends any
        // running poll.
        if (LoginManage.getInstance().getDeviceInfo() == null) return;

        DeviceAPI deviceAPI = RetrofitManager.getDeviceRetrofit(DeviceAPI.class);

        Single<BaseResponse<ChatAudioItem>> api = deviceAPI.chatAudioLatest();
        if (!EmptyUtils.isEmpty(aid)) {
            api = deviceAPI.chatAudioInfo(aid);
        }

        compositeDisposable.add(api
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(response -> {
                    if (response.getCode() == 0) {

                        if (response.getData() != null) {
                            mEmptyLayout.setVisibility(View.GONE);
                            mInfoLayout.setVisibility(View.VISIBLE);

                            mFilenameTv.setText(response.getData().getFile().getName());
                            String requestContent = response.getData().getRequest();
                            // The request text is only overwritten when present, so an empty
                            // request keeps whatever the view already held; a successful upload
                            // clears the view first.
                            if (!EmptyUtils.isEmpty(requestContent)) {
                                mChatInfoTv.setText(requestContent + "");
                            }
                            mReqInfoTv.setText(response.getData().getResponse());

                            int st = response.getData().getStatus();
                            // Trace: statuses 0, 0, 2, 4 show the uploading dialog once, keep it
                            // on the repeat, switch to the analyze dialog, then dismiss it with no
                            // new dialog on 4.
                            if (lastStatus != st) {
                                lastStatus = st;
                                dismissLoading();
                                if (st == 0 || st == 1) {
                                    showLoading(R.string.uploading, false);
                                } else if (st == 2) {
                                    showLoading(R.string.audio_ai_analyze, false);
                                } else if (st == 3) {
                                    showLoading(R.string.audio_ai_summary, false);
                                }
                            }

                            // Negative statuses end polling with a toast; 0 through 3 repeat the
                            // query after 1000 ms; 4 and above stop polling silently.
                            if (st < 0) {
                                dismissLoading();
                                ToastHelper.showToast("");
                            } else if (st < 4) {
                                Handler handler = new Handler(Looper.getMainLooper());
                                handler.postDelayed(this::getLastChatTask, 1000);
                            }
                        } else {
                            // A successful reply with no task means nothing exists yet, so the
                            // empty layout replaces the info panel.
                            dismissLoading();
                            mEmptyLayout.setVisibility(View.VISIBLE);
                            mInfoLayout.setVisibility(View.GONE);
                        }

                    } else {
                        dismissLoading();
                        ToastHelper.showToast(HttpErrorNo.getErrorMsg(response.getCode(), response.getMsg()));
                    }
                }, error -> {
                    dismissLoading();
                    ToastHelper.showToast(HttpErrorNo.getErrorMsg(error));
                }));
    }

    /**
     * Reading the file, the optional conversion and building the multipart parts happen in
     * fromCallable on an I/O thread. flatMap then issues the upload, and on success the text views
     * are cleared and polling restarts.
     */
    private void uploadAudioFile(Uri audioUri) {
        showLoading(R.string.uploading, false);

        Single.fromCallable(() -> {
            String fileName = getFileName(audioUri);
            InputStream inputStream = getContentResolver().openInputStream(audioUri);
            byte[] fileBytes = inputStreamToByteArray(inputStream);

            // When the name passes this suffix check, the bytes are converted to WAV and the
            // extension is swapped, so "talk.m4a" becomes "talk.wav". A name with no dot makes
            // substring throw, which reaches the error callback as a toast.
            if (fileName.toLowerCase().endsWith("")) {
                fileBytes = convertM4AToWAV(fileBytes);
                fileName = fileName.substring(0, fileName.lastIndexOf('.')) + ".wav";
            }

            RequestBody requestFile = RequestBody.create(MediaType.parse("audio/*"), fileBytes);
            // The server receives the audio under the form field "file", plus the file name again
            // as a separate plain-text part.
            MultipartBody.Part body = MultipartBody.Part.createFormData("file", fileName, requestFile);
            RequestBody filename = RequestBody.create(MediaType.parse("text/plain"), fileName);

            return new Pair<>(body, filename);
        }).subscribeOn(Schedulers.io()).observeOn(AndroidSchedulers.mainThread())
                .flatMap(requestTuple ->
                        RetrofitManager.getDeviceRetrofit(DeviceAPI.class)
                                .chatAudio(requestTuple.first, requestTuple.second)
                                .subscribeOn(Schedulers.io()).observeOn(AndroidSchedulers.mainThread())
                )
                .doFinally(() -> lastStatus = -2)
                .subscribe(response -> {
                    // doFinally resets lastStatus after this callback returns, whether the upload
                    // succeeds or fails, so the asynchronous poll started here shows a fresh
                    // dialog for the new task's first status.
                    if (response.getCode() == 0) {
                        mReqInfoTv.setText("");
                        mChatInfoTv.setText("");
                        getLastChatTask();
                    } else {
                        ToastHelper.showToast(HttpErrorNo.getErrorMsg(response.getCode(), response.getMsg()));
                    }
                    dismissLoading();
                }, error -> {
                    ToastHelper.showToast(HttpErrorNo.getErrorMsg(error));
                    dismissLoading();
                });
    }

    /**
     * Reads the display-name column of the picked content; falls back to "unknown_audio" when the
     * query returns no cursor, the column is absent or there is no row.
     */
    private String getFileName(Uri uri) {
        String result = "unknown_audio";
        Cursor cursor = getContentResolver().query(uri, null, null, null, null);
        if (cursor != null) {
            int nameIndex = cursor.getColumnIndex(MediaStore.Images.ImageColumns.DISPLAY_NAME);
            if (nameIndex >= 0 && cursor.moveToFirst()) {
                result = cursor.getString(nameIndex);
            }
            cursor.close();
        }
        return result;
    }

    /**
     * Copies the stream in 1024-byte chunks until read returns -1, so the whole file is held in
     * memory; the stream is not closed here.
     */
    private byte[] inputStreamToByteArray(InputStream inputStream) throws IOException {
        ByteArrayOutputStream byteArrayOutputStream = new ByteArrayOutputStream();
        int bufferSize = 1024;
        byte[] buffer = new byte[bufferSize];
        int len;
        while ((len = inputStream.read(buffer, 0, bufferSize)) != -1) {
            byteArrayOutputStream.write(buffer, 0, len);
        }
        return byteArrayOutputStream.toByteArray();
    }

    /**
     * MediaExtractor is given a path, so the bytes are staged in a cache temp file, decoded into a
     * second temp file and read back, and both files are deleted before returning.
     */
    private byte[] convertM4AToWAV(byte[] m4aData) throws Exception {
        // 将字节数组写入临时文件
        File inputFile = File.createTempFile("temp", "", getCacheDir());
        FileOutputStream fos = new FileOutputStream(inputFile);
        fos.write(m4aData);
        fos.close();

        // 创建目标WAV文件
        File outputFile = File.createTempFile("output", ".wav", getCacheDir());

        // 转码音频
        transcodeToWAV(inputFile.getAbsolutePath(), outputFile.getAbsolutePath());

        // 读取WAV文件内容
        FileInputStream fis = new FileInputStream(outputFile);
        byte[] wavData = inputStreamToByteArray(fis);
        fis.close();

        // 删除临时文件
        inputFile.delete();
        outputFile.delete();

        return wavData;
    }

    /**
     * Returns the index of the first track whose MIME type starts with "audio/", or -1 when none
     * does; for a file with video at track 0 and audio at track 1, it returns 1.
     */
    private int selectAudioTrack(MediaExtractor extractor) {
        for (int i = 0; i < extractor.getTrackCount(); i++) {
            MediaFormat format = extractor.getTrackFormat(i);
            String mime = format.getString(MediaFormat.KEY_MIME);
            if (mime.startsWith("audio/")) {
                return i;
            }
        }
        return -1;
    }

    /**
     * Decodes the selected audio track to raw PCM with a synchronous MediaCodec loop. Each output
     * chunk is appended after a header, and the header sizes are patched once the end-of-stream
     * buffer arrives.
     */
    private void transcodeToWAV(String inputFilePath, String outputFilePath) throws Exception {
        MediaExtractor extractor = new MediaExtractor();
        extractor.setDataSource(inputFilePath);

        // Check if audio track exists
        int audioTrackIndex = selectAudioTrack(extractor);
        if (audioTrackIndex < 0) {
            throw new RuntimeException("No audio track found in " + inputFilePath);
        }

        MediaFormat format = extractor.getTrackFormat(audioTrackIndex);
        String mime = format.getString(MediaFormat.KEY_MIME);
        extractor.selectTrack(audioTrackIndex);

        MediaCodec decoder = MediaCodec.createDecoderByType(mime);
        decoder.configure(format, null, null, 0);
        decoder.start();

        // Header values come from the input track format read before decoding.
        int sampleRate = format.getInteger(MediaFormat.KEY_SAMPLE_RATE);
        int channelCount = format.getInteger(MediaFormat.KEY_CHANNEL_COUNT);
        // Falls back to 128000 when the track reports no bit rate.
        int bitrate = format.containsKey(MediaFormat.KEY_BIT_RATE)
                ? format.getInteger(MediaFormat.KEY_BIT_RATE) : 128000; // Default bitrate if not found

        FileOutputStream fos = new FileOutputStream(outputFilePath);
        writeWAVHeader(fos, sampleRate, channelCount, bitrate);

        ByteBuffer[] inputBuffers = decoder.getInputBuffers();
        ByteBuffer[] outputBuffers = decoder.getOutputBuffers();
        MediaCodec.BufferInfo info = new MediaCodec.BufferInfo();
        boolean sawInputEOS = false;
        boolean sawOutputEOS = false;

        // Each pass feeds at most one input buffer and drains at most one output buffer, each
        // waiting up to 10000 µs; the loop ends only when an output buffer carries the
        // end-of-stream flag.
        while (!sawOutputEOS) {
            if (!sawInputEOS) {
                int inputBufferIndex = decoder.dequeueInputBuffer(10000);
                if (inputBufferIndex >= 0) {
                    ByteBuffer buffer = inputBuffers[inputBufferIndex];
                    int sampleSize = extractor.readSampleData(buffer, 0);
                    // A negative sample size means the extractor is exhausted, so an empty buffer
                    // flagged end-of-stream is queued once and no further input is fed.
                    if (sampleSize < 0) {
                        decoder.queueInputBuffer(inputBufferIndex, 0, 0, 0, MediaCodec.BUFFER_FLAG_END_OF_STREAM);
                        sawInputEOS = true;
                    } else {
                        long presentationTimeUs = extractor.getSampleTime();
                        decoder.queueInputBuffer(inputBufferIndex, 0, sampleSize, presentationTimeUs, 0);
                        // Advancing after queueing moves the extractor to the next sample for the
                        // following pass.
                        extractor.advance();
                    }
                }
            }

            int outputBufferIndex = decoder.dequeueOutputBuffer(info, 10000);
            if (outputBufferIndex >= 0) {
                // The final buffer may still hold data, so it is written before the loop exits.
                if ((info.flags & MediaCodec.BUFFER_FLAG_END_OF_STREAM) != 0) {
                    sawOutputEOS = true;
                }

                ByteBuffer outputBuffer = outputBuffers[outputBufferIndex];
                byte[] chunk = new byte[info.size];
                // Position and limit restrict the copy to the valid range from offset to offset
                // plus size in the codec buffer.
                outputBuffer.position(info.offset);
                outputBuffer.limit(info.offset + info.size);
                outputBuffer.get(chunk);
                fos.write(chunk);

                // Releasing returns the buffer to the codec; without this, the decoder runs out of
                // output buffers and stalls.
                decoder.releaseOutputBuffer(outputBufferIndex, false);
            } else if (outputBufferIndex == MediaCodec.INFO_OUTPUT_BUFFERS_CHANGED) {
                // The cached buffer array is stale after this signal and is fetched again; other
                // negative results, such as a timeout, are skipped and retried on the next pass.
                outputBuffers = decoder.getOutputBuffers();
            }
        }

        // FileOutputStream writes unbuffered, so the file length read inside already includes all
        // PCM data.
        updateWAVHeader(fos, outputFilePath);

        fos.close();
        // The codec is stopped before it is released, and the extractor is released last.
        decoder.stop();
        decoder.release();
        extractor.release();
    }

    /**
     * Writes the header fields in sequence, with 16 bits per sample assumed by the rate and
     * alignment formulas.
     */
    private void writeWAVHeader(FileOutputStream fos, int sampleRate, int channelCount, int bitrate) throws IOException {
        fos.write(new byte[]{});
        fos.write(new byte[]{});
        fos.write(new byte[]{});
        fos.write(new byte[]{});
        fos.write(new byte[]{});
        fos.write(new byte[]{});
        // Channel count is written as a two-byte little-endian field whose high byte is zero, so
        // counts above 255 do not fit.
        fos.write(new byte[]{(byte) channelCount, 0});
        fos.write(new byte[]{});

        // Example: 44100 Hz stereo gives 44100 × 2 × 16 / 8 = 176400 bytes per second.
        int byteRate = sampleRate * channelCount * 16 / 8;
        fos.write(new byte[]{});

        // Stereo 16-bit gives 2 × 16 / 8 = 4 bytes per frame.
        fos.write(new byte[]{(byte) (channelCount * 16 / 8), 0}); // BlockAlign
        fos.write(new byte[]{});
        fos.write(new byte[]{});
        fos.write(new byte[]{});
    }

    /**
     * Patches the RIFF size at offset 4 (file size minus 8) and the data size at offset 40 (file
     * size minus 44), as in the canonical 44-byte WAV layout. A 1,000,044-byte file gets 1,000,036
     * and 1,000,000.
     */
    private void updateWAVHeader(FileOutputStream fos, String filePath) throws IOException {
        File file = new File(filePath);
        long fileSize = file.length();
        RandomAccessFile wavFile = new RandomAccessFile(file, "");
        wavFile.seek(4);
        writeIntLittleEndian(wavFile, (int) (fileSize - 8));
        wavFile.seek(40);
        writeIntLittleEndian(wavFile, (int) (fileSize - 44));
        wavFile.close();
    }

    /**
     * Writes the low byte first: 1,000,000 (0x000F4240) goes out as 40 42 0F 00.
     */
    private void writeIntLittleEndian(RandomAccessFile wavFile, int value) throws IOException {
        wavFile.write(value & 0xFF);
        wavFile.write((value >> 8) & 0xFF);
        wavFile.write((value >> 16) & 0xFF);
        wavFile.write((value >> 24) & 0xFF);
    }
}
