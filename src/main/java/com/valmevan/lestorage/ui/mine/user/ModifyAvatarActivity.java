/*
 * Crops the image passed as intent data and uploads it as the user's avatar. The title's right
 * action clips the image and writes it as a JPEG into the download directory, then asks the server
 * for upload details. Those details supply a URL, query pairs and signed headers for a PUT of the
 * file on a worker thread. On success the local file is deleted and the server is told the target
 * directory and name. filePath and urlRespData carry state between these steps, so each step needs
 * the one before it to have set them.
 */
package com.valmevan.lestorage.ui.mine.user;

import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.util.Log;
import android.view.View;

import com.valmevan.lestorage.R;
import com.valmevan.lestorage.constant.HttpErrorNo;
import com.valmevan.lestorage.model.LoginManage;
import com.valmevan.lestorage.model.phone.api.DeleteFileAPI;
import com.valmevan.lestorage.model.server.api.ServiceApi;
import com.valmevan.lestorage.model.server.bean.AvatarOssRespData;
import com.valmevan.lestorage.repository.Retrofit.RetrofitManager;
import com.valmevan.lestorage.ui.BaseActivity;
import com.valmevan.lestorage.widget.TitleLayout;
import com.valmevan.lestorage.widget.avatar.ClipViewLayout;
import com.valmevan.lestorage.widget.toast.ToastHelper;

import io.reactivex.rxjava3.android.schedulers.AndroidSchedulers;
import io.reactivex.rxjava3.schedulers.Schedulers;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.util.HashMap;
import java.util.Map;

import okhttp3.MediaType;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;

/**
 * 裁剪用户头像
 */
public class ModifyAvatarActivity extends BaseActivity {

    private ClipViewLayout clipViewLayout;
    private static final String TAG = "ModifyAvatarActivity";

    /**
     * Set in generateUriAndReturn and read by uploadAvatar and completeUpload.
     */
    private String filePath;
    /**
     * Set only after a successful getUploadInfo. It supplies the PUT target and headers, and the
     * directory and name reported in completeUpload.
     */
    private AvatarOssRespData urlRespData;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_modify_avatar);
        initView();
    }

    public void initView() {
        clipViewLayout = $(R.id.layout_clip_view);
        mTitleLayout = findViewById(R.id.layout_title);
        mTitleLayout.setTitle(R.string.user_modify_avatar);
        mTitleLayout.setOnClickBack(this);
        mTitleLayout.setTvRightVisibility(View.VISIBLE);
        mTitleLayout.setTvRight(R.string.complete);
        mTitleLayout.setTvRightClickListener(view -> {
            generateUriAndReturn();
        });
    }

    @Override
    protected void onResume() {
        super.onResume();
        // The source is applied again on every resume, using the Uri that
        // AccountInfoActivity.gotoClipActivity put in the intent data.
        clipViewLayout.setImageSrc(getIntent().getData());
    }

    private void generateUriAndReturn() {

        // A null clip only logs, and nothing is written or uploaded.
        Bitmap zoomedCropBitmap = clipViewLayout.clip();
        if (zoomedCropBitmap == null) {
            Log.e("android", "zoomedCropBitmap == null");
            return;
        }

        filePath = LoginManage.getInstance().getUserSettings().getDownloadPath() + "cropped_"
                + System.currentTimeMillis() + ".jpg";
        Uri mSaveUri = Uri.fromFile(new File(filePath));
        if (mSaveUri != null) {
            OutputStream outputStream = null;
            try {
                // getUploadInfo runs only when the stream opened. Its response is observed on the
                // main thread, so finally closes the file before that response can arrive.
                outputStream = getContentResolver().openOutputStream(mSaveUri);
                if (outputStream != null) {
                    zoomedCropBitmap.compress(Bitmap.CompressFormat.JPEG, 100, outputStream);
                    getUploadInfo();
                }
            }
            catch (IOException ex) {
                Log.e("android", "Cannot open file: " + mSaveUri, ex);
            }
            finally {

                if (outputStream != null) {
                    try {
                        outputStream.close();
                    }
                    catch (IOException e) {
                        e.printStackTrace();
                    }
                }
            }

        }
    }

    /**
     * Requests upload details for a "jpg" file on "oss". Only code 0 with non-null data continues
     * to uploadAvatar; other codes and null data stop silently, and errors show a toast.
     */
    private void getUploadInfo(){

        ServiceApi serverApi = RetrofitManager.getServerRetrofit(ServiceApi.class);
        compositeDisposable.add(serverApi.respUploadAvatar("jpg", "oss")
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(baseResponse -> {
                    if(baseResponse.getCode() == 0){
                        AvatarOssRespData respData = baseResponse.getData();
                        if(respData != null) {
                            Log.d(TAG, "getUploadInfo: " + respData.toString());
                            urlRespData = respData;
                            uploadAvatar();
                        }
                    }

                }, e -> {
                    ToastHelper.showToast(HttpErrorNo.getErrorMsg(e));
                }));
    }

    /**
     * 上传头像
     */
    private void uploadAvatar(){


        if(urlRespData == null || filePath == null) {
            ToastHelper.showToast(R.string.upload_failed);
            return;
        }

        Thread thread = new Thread(() -> {
            try {
                // 构建完整的上传URL
                StringBuilder urlBuilder = new StringBuilder(urlRespData.getUrl());
                if (urlRespData.getQuerys() != null && !urlRespData.getQuerys().isEmpty()) {
                    urlBuilder.append("?");
                    boolean isFirst = true;
                    for (Map.Entry<String, String> entry : urlRespData.getQuerys().entrySet()) {
                        if (!isFirst) {
                            urlBuilder.append("&");
                        }
                        urlBuilder.append(entry.getKey()).append("=").append(entry.getValue());
                        isFirst = false;
                    }
                }

                // 创建OkHttpClient
                OkHttpClient client = new OkHttpClient();

                // 创建请求体
                File file = new File(filePath);
                // The file is sent as an octet-stream PUT body, and every signed header is added
                // as returned by the server.
                RequestBody requestBody = RequestBody.create(file, MediaType.parse("application/octet-stream"));

                // 创建请求
                Request.Builder requestBuilder = new Request.Builder()
                        .url(urlBuilder.toString())
                        .put(requestBody);
                if (urlRespData.getSignedHeaders() != null) {
                    for (Map.Entry<String, String> entry : urlRespData.getSignedHeaders().entrySet()) {
                        requestBuilder.addHeader(entry.getKey(), entry.getValue());
                    }
                }
                Request request = requestBuilder.build();

                // 执行请求
                Response response = client.newCall(request).execute();


                // 在UI线程中更新UI
                runOnUiThread(() -> {
                    // This runnable is posted before the worker closes the response, but it reads
                    // only the status code and message, which do not need the body.
                    if (response.isSuccessful()) {
                        completeUpload();
                    } else {
                        Log.d(TAG, "uploadAvatar: code " + response.code());
                        Log.d(TAG, "uploadAvatar: message " + response.message());
                        ToastHelper.showToast(R.string.upload_failed);
                    }
                });
                response.close();
            } catch (Exception e) {
                // Any failure while building or executing the request, including network errors,
                // is shown as its exception message.
                runOnUiThread(() -> {
                    ToastHelper.showToast(e.getMessage());
                });
            }
        });
        thread.start();
    }

    /**
     * Deletes the local cropped file first, then registers the uploaded object using to_dir and
     * name from urlRespData with cloud "oss". On code 0 the screen finishes, and
     * AccountInfoActivity's onResume reloads the avatar when it returns to the front. Other codes
     * show HttpErrorNo's message.
     */
    private void completeUpload() {

        // 删除裁剪后的临时文件
        File selectedFile = new File(filePath);

        new DeleteFileAPI().delete(selectedFile);


        ServiceApi serverApi = RetrofitManager.getServerRetrofit(ServiceApi.class);

        Map<String, Object> map = new HashMap<>();
        map.put("to_dir", urlRespData.getToDir());
        map.put("name", urlRespData.getName());
        map.put("cloud", "oss");
        compositeDisposable.add(serverApi.uploadAvatar(map)
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(baseResponse -> {
                    if (baseResponse != null) {

                        if (baseResponse.getCode() == 0) {
                            ToastHelper.showToast(getString(R.string.device_name_modify_success));
                            finish();
                        } else {
                            ToastHelper.showToast(HttpErrorNo.getErrorMsg(baseResponse.getCode(),
                                    baseResponse.getMsg()));
                        }
                    }
                }, e -> {
                    ToastHelper.showToast(HttpErrorNo.getErrorMsg(e));
                }));
    }
}
