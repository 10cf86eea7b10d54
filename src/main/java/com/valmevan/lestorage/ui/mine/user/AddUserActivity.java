/*
 * Shows an invitation page for the current device. On creation it fetches a share code for the
 * device serial number, shows how long the code stays valid and renders it as a QR code. The
 * download button snapshots the invite info layout into a bitmap and writes it as a JPEG to the
 * user's download directory, or to a fallback share path. It then broadcasts a media scan and
 * reports the outcome with a dialog or a toast.
 */
package com.valmevan.lestorage.ui.mine.user;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.net.Uri;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.alvoza.midialog.DialogAction;
import com.alvoza.midialog.LenovoDialog;
import com.valmevan.lestorage.R;
import com.valmevan.lestorage.constant.Constants;
import com.valmevan.lestorage.constant.HttpErrorNo;
import com.valmevan.lestorage.model.LoginManage;
import com.valmevan.lestorage.model.server.api.ServiceApi;
import com.valmevan.lestorage.repository.Retrofit.RetrofitManager;
import com.valmevan.lestorage.ui.BaseActivity;
import com.valmevan.lestorage.widget.TitleLayout;
import com.valmevan.lestorage.widget.toast.ToastHelper;
import com.king.zxing.util.CodeUtils;

import io.reactivex.rxjava3.android.schedulers.AndroidSchedulers;
import io.reactivex.rxjava3.schedulers.Schedulers;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;

/**
 * 添加用户页面
 */
public class AddUserActivity extends BaseActivity {
    private static final String TAG = "AddUserActivity";
    private ImageView mCodeImageView;
    private LinearLayout mInfoLayout;
    private Bitmap bitmap;
    private TextView tipsTv;
    /**
     * Name of the most recently saved snapshot, rebuilt on every save.
     */
    private String fileName;
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_setting_add_user);
        initView();
        createShareCode();
    }

    private void initView(){
        mTitleLayout = $(R.id.layout_title);
        mTitleLayout.setTitle(R.string.user_invite);
        mTitleLayout.setTvLineVisibility(View.VISIBLE);
        mTitleLayout.setOnClickBack(this);

        tipsTv = $(R.id.tv_expire_time);
        mCodeImageView = $(R.id.invite_code);
        mInfoLayout = $(R.id.layout_invite_info);

        $(R.id.btn_download, new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // 保存二维码到相册
                int result = saveImageToGallery();
                // Only 2 counts as success; any other value gives the failure toast.
                if(result == 2){
                    new LenovoDialog.Builder(AddUserActivity.this)
                            .title(R.string.save_qr_success)
                            .neutral(R.string.confirm)
                            .onNeutral(new LenovoDialog.SingleButtonCallback() {
                                @Override
                                public void onClick(LenovoDialog dialog,  DialogAction which) {
                                    dialog.dismiss();
                                }
                            })
                            .show();
                }
                else{
                    ToastHelper.showToast(R.string.save_qr_fail);
                }
            }
        });
    }

    /**
     * Sends the device sn. On code 0 the data is read as a map with "code" and "expires_in", and
     * expires_in is shown after integer division by 60, so 600 shows 10 and 90 shows 1. Non-zero
     * codes and network errors show HttpErrorNo's message.
     */
    private void createShareCode(){
        Map<String, Object> map = new HashMap<>();
        map.put("sn", LoginManage.getInstance().getSn());

        ServiceApi serverApi = RetrofitManager.getServerRetrofit(ServiceApi.class);
        compositeDisposable.add(serverApi.shareDeviceCode(map)
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(baseResponse -> {
                    if(baseResponse.getCode() == 0){
                        try {

                            // A missing key or a value of the wrong type throws inside this try
                            // and is only printed, which leaves the QR image empty.
                            Map<String, Object> result = (Map<String, Object>) baseResponse.getData();
                            String code = (String)result.get("code");
                            long expireTime = ((Number)result.get("expires_in")).longValue();
                            tipsTv.setText(String.format(getString(R.string.tip_code_time), expireTime / 60));

                            // The QR content is the code prefixed with "InviteCode_", drawn at 167
                            // pixels.
                            bitmap = CodeUtils.createQRCode("InviteCode_" + code, 167);
                            mCodeImageView.setImageBitmap(bitmap);
                        }
                        catch (Exception e){
                            e.printStackTrace();
                        }
                    }
                    else{
                        ToastHelper.showToast(HttpErrorNo.getErrorMsg(baseResponse.getCode(),
                                baseResponse.getMsg()));
                    }
                }, e -> {
                    ToastHelper.showToast(HttpErrorNo.getErrorMsg(e));
                }));
    }

    /**
     * 保存图片到相册
     * @return int return 2 success; return -1 fail
     */
    private int saveImageToGallery() {
        // viewShot returns null only when the layout reference is null.
        Bitmap viewBitmap = viewShot(mInfoLayout);
        if (viewBitmap == null) {
            return -1;
        }

        String fileDir = LoginManage.getInstance().getUserSettings().getDownloadPath();
        long curTime = System.currentTimeMillis();
        SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd-HH-mm-ss");
        String dateStr = sdf.format(new Date(curTime));
        fileName = "IMG_" + dateStr + ".jpg";

        File dirFile = new File(fileDir);
        // If the download directory is missing and cannot be created, DOWNLOAD_SHARE_PATH is used
        // instead. That fallback is not created here, so if it is also missing, FileOutputStream
        // throws and the method returns -1.
        if(!dirFile.exists() && !dirFile.mkdirs()) {
            fileDir = Constants.DOWNLOAD_SHARE_PATH;
        }

        File file = new File(fileDir, fileName);
        FileOutputStream outputStream = null;
        try {
            outputStream = new FileOutputStream(file);
            // Quality 100 is the highest JPEG setting. The scan broadcast that follows asks the
            // media scanner to index the file so it appears in the gallery.
            viewBitmap.compress(Bitmap.CompressFormat.JPEG, 100, outputStream);
            outputStream.flush();

            Intent localIntent = new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE);
            Uri uri = Uri.fromFile(file);
            localIntent.setData(uri);
            sendBroadcast(localIntent);


        } catch (IOException e) {
            e.printStackTrace();
            return -1;
        } finally {
            // 关闭流
            if ( outputStream != null) {
                // Closing in finally covers both the success and failure paths. A close error is
                // only printed, so a written file still returns 2.
                try {
                    outputStream.close();
                }
                catch (IOException e) {
                    e.printStackTrace();
                }
            }

        }
        return 2;
    }


    /**
     * 获取屏幕快照
     */
    public Bitmap viewShot(View view) {
        // Draws the view at its measured size, so it must already have been measured;
        // Bitmap.createBitmap throws for a zero width or height.
        if (view == null) {
            Log.e(TAG, "view is null");
            return null;
        }

        Bitmap bmp = Bitmap.createBitmap(view.getMeasuredWidth(), view.getMeasuredHeight(), Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bmp);

        // A white background is drawn under the content, and the view keeps that background after
        // the snapshot.
        view.setBackgroundColor(getResources().getColor(R.color.white));

        view.layout(view.getLeft(), view.getTop(), view.getRight(), view.getBottom());
        view.draw(canvas);
        return bmp;
    }
}
