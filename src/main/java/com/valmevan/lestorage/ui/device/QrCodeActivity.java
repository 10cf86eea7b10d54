/*
 * Camera screen that reads QR codes, either live or from a picked image, and returns the decoded
 * data to its caller. Live frames go through the analyzer from createAnalyzer into
 * onScanResultCallback. A picked image is decoded on a background executor and the result posted
 * back to the UI thread. Both paths end in handleDecode, which finishes with RESULT_OK and the
 * extras "isBindDevice" plus "sn" or "inviteCode", or shows a failure toast. Picking an image
 * requires MANAGE_EXTERNAL_STORAGE, obtained through an explain-then-request dialog chain.
 */
package com.valmevan.lestorage.ui.device;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.provider.MediaStore;
import android.util.Log;
import android.view.View;

import com.alvoza.midialog.LenovoDialog;
import com.google.zxing.Result;
import com.valmevan.lestorage.R;
import com.valmevan.lestorage.utils.EmptyUtils;
import com.valmevan.lestorage.widget.TitleLayout;
import com.valmevan.lestorage.widget.toast.ToastHelper;
import com.hjq.permissions.OnPermissionCallback;
import com.hjq.permissions.XXPermissions;
import com.king.camera.scan.AnalyzeResult;
import com.king.camera.scan.CameraScan;
import com.king.camera.scan.analyze.Analyzer;
import com.king.zxing.BarcodeCameraScanActivity;
import com.king.zxing.DecodeConfig;
import com.king.zxing.DecodeFormatManager;
import com.king.zxing.analyze.MultiFormatAnalyzer;
import com.king.zxing.util.CodeUtils;

import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public class QrCodeActivity extends BarcodeCameraScanActivity {

    private static final String TAG = "QrCodeActivity";
    /**
     * Marker that identifies invite-code text in a decoded code.
     */
    private static final String INVITE_CODE_PRE = "InviteCode_";
    /**
     * Request code for the image picker; onActivityResult matches only this value.
     */
    private static final int REQUEST_CODE = 3;
    /**
     * Single-thread executor that runs the image decoding, so decodes run one at a time in order;
     * shut down in onDestroy.
     */
    private ExecutorService executor = Executors.newSingleThreadExecutor();
    /**
     * Created in onCreate and shut down in onDestroy.
     */
    private ExecutorService executorService;


    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        executorService = Executors.newSingleThreadExecutor();
        initView();
    }

    @Override
    public void initCameraScan(CameraScan<Result> cameraScan) {
        //设置是否播放提示音
        cameraScan.setPlayBeep(true)
                .setVibrate(true)
                .setNeedTouchZoom(true) // 设置是否支持多指触摸缩放
                .setDarkLightLux(45.0f)
                .setBrightLightLux(100.0f)
                .setOnScanResultCallback(this) //设置扫码结果回调
                .setAnalyzeImage(true) //设置是否需要分析图片
                .startCamera();  //启动摄像头

        // The scanner is fully configured and its camera started before it is handed to the
        // superclass.
        super.initCameraScan(cameraScan);
    }

    @Override
    public Analyzer<Result> createAnalyzer() { //创建分析器
        DecodeConfig config = new DecodeConfig();
        config.setHints(DecodeFormatManager.QR_CODE_HINTS) //只识别二维码
                .setSupportVerticalCode(true)
                .setSupportLuminanceInvert(true)
                .setAreaRectRatio(0.8f) //扫码区域占用屏幕宽、高的比例
                .setAreaRectVerticalOffset(0) //扫码区域的垂直偏移量（单位为像素px）
                .setAreaRectHorizontalOffset(0) //扫码区域的水平偏移量（单位为像素px）
                .setFullAreaScan(false); //设置是否全区域识别
        return new MultiFormatAnalyzer(config);  //初始化MultiFormatAnalyzer
    }

    private void initView() {
        TitleLayout titleLayout = findViewById(R.id.layout_title);
        titleLayout.setTitle(R.string.scan_qr);
        // The back control uses the activity itself as its click handler.
        titleLayout.setOnClickBack(this);
        titleLayout.setTvRightVisibility(View.VISIBLE);
        titleLayout.setTvRight(R.string.scan_qr_select_pic);

        // An optional non-empty "title" extra replaces the default title.
        Intent intent = getIntent();
        if (intent != null) {
            String title = intent.getStringExtra("title");
            if (!EmptyUtils.isEmpty(title)) {
                titleLayout.setTitle(title);
            }
        }

        // The right-hand text button starts the pick-from-gallery path, which first goes through
        // the permission check.
        titleLayout.setTvRightClickListener(v -> requestStoragePermissionIfGranted());
    }

    private void requestStoragePermissionIfGranted() {
        // With the permission already granted the picker opens at once; otherwise an explanation
        // dialog comes before any system request.
        if (XXPermissions.isGranted(this, "android.permission.MANAGE_EXTERNAL_STORAGE")) {
            gotoPicture();
        } else {
            showStoragePermissionRequestDialog();
        }
    }

    private void gotoPicture() {
        // Analysis is turned off and the camera stopped so no live result arrives while the picker
        // is open; startLiveScan turns both back on.
        getCameraScan().setAnalyzeImage(false);
        getCameraScan().stopCamera();
        Intent innerIntent = new Intent(Intent.ACTION_PICK);
        innerIntent.setType("image/*");
        Intent wrapperIntent = Intent.createChooser(innerIntent, getResources().getString(R.string.scan_qr_selected_path));
        startActivityForResult(wrapperIntent, REQUEST_CODE);
    }


    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Only an OK result with data is decoded; any other outcome for this request code, such as
        // a cancelled picker, resumes live scanning.
        if (resultCode == Activity.RESULT_OK && requestCode == REQUEST_CODE && data != null) {
            handleAlbumPic(data);
        } else if (requestCode == REQUEST_CODE) {
            startLiveScan();
        }
    }

    /**
     * Starts the camera and live analysis again after the picker, when it was cancelled or its
     * image gave no result.
     */
    private void startLiveScan() {
        getCameraScan().setAnalyzeImage(true);
        getCameraScan().startCamera();
    }

    private void handleAlbumPic(Intent data) {
        try {
            // The bitmap is loaded on the calling thread; a failure to read it is caught below,
            // logged, and live scanning resumes.
            Bitmap bitmap = MediaStore.Images.Media.getBitmap(getContentResolver(), data.getData());
            asyncThread(() -> {
                //解析二维码/条码
                String result = CodeUtils.parseQRCode(bitmap);
                Log.d(TAG, "result:" + result);
                // handleDecode may call finish, so live scanning restarts only if the activity is
                // not finishing. A valid SN code closes the screen, while an image with no code
                // shows a toast and scanning resumes.
                runOnUiThread(() -> {
                    handleDecode(result);
                    if (!isFinishing()) {
                        startLiveScan();
                    }
                });
            });
        } catch (Exception e) {
            Log.e(TAG, "Error parsing image: " + e.getMessage());
            startLiveScan();
        }
    }

    private void handleDecode(String result) {
        // Null or empty text, including a failed image decode, gives the failure toast without
        // finishing.
        if (EmptyUtils.isEmpty(result)) {
            ToastHelper.showToast(R.string.scan_qr_failed);
            return;
        }

        Log.d(TAG, "results: " + result);

        // "sn=" is tested first, so text holding both markers counts as a device. The SN is the
        // text after the first "sn=", up to any second one: "x?sn=AB12" gives "AB12". Text that
        // ends at the marker gives an empty SN, for which the caller shows nothing.
        if (result.contains("sn=")) {
            String[] split = result.split("sn=", -1);
            String sn = split[1];
            setResultAndFinish(true, sn, null);

        } else if (result.contains(INVITE_CODE_PRE)) {
            Log.d(TAG, "inviteCode: " + result);
            // The prefix has no regex metacharacters, so split matches it literally:
            // "InviteCode_7Q2" gives "7Q2", and "InviteCode_" an empty code.
            String[] split = result.split(INVITE_CODE_PRE, -1);
            String inviteCode = split[1];

            setResultAndFinish(false, null, inviteCode);
        } else {
            ToastHelper.showToast(R.string.scan_qr_failed);
        }
    }

    private void asyncThread(Runnable runnable) {
        executor.execute(runnable);
    }

    /**
     * "isBindDevice" is always set; exactly one of "sn" or "inviteCode" is added, depending on it.
     */
    private void setResultAndFinish(boolean isDevice, String sn, String inviteCode) {
        Intent intent = new Intent();
        intent.putExtra("isBindDevice", isDevice);
        if (isDevice) {
            intent.putExtra("sn", sn);
        } else {
            intent.putExtra("inviteCode", inviteCode);
        }
        Log.d(TAG, "setResultAndFinish: ");
        setResult(Activity.RESULT_OK, intent);
        finish();
        Log.d(TAG, "setResultAndFinish: finish");
    }

    /**
     * Shown after a permanent denial; the positive button dismisses the dialog and opens the
     * system permission screen for storage access.
     */
    private void showStorageDenyDialog() {
        new LenovoDialog.Builder(this)
                .title(R.string.permission_denied)
                .content(R.string.permission_denied_storage)
                .positive(R.string.settings)
                .onPositive((dialog, which) -> {
                    dialog.dismiss();
                    XXPermissions.startPermissionActivity(QrCodeActivity.this, new String[]{"android.permission.MANAGE_EXTERNAL_STORAGE"});
                })
                .negative(R.string.cancel)
                .onNegative((dialog, which) -> dialog.dismiss())
                .show();
    }

    /**
     * 请求存储权限
     */
    private void requestStoragePermission() {
        // The picker opens only when all requested permissions are granted. A permanent denial
        // leads to the settings dialog; a plain denial shows the request dialog again, so the user
        // can retry until they cancel.
        XXPermissions.with(this)
                .permission("android.permission.MANAGE_EXTERNAL_STORAGE")
                .request(new OnPermissionCallback() {
                    @Override
                    public void onGranted(List<String> permissions, boolean all) {
                        if (all) {
                            gotoPicture();
                        }
                    }

                    @Override
                    public void onDenied(List<String> permissions, boolean never) {
                        if (never) {
                            showStorageDenyDialog();
                        } else {
                            showStoragePermissionRequestDialog();
                        }
                    }
                });

    }

    /**
     * 显示存储权限申请弹窗
     */
    private void showStoragePermissionRequestDialog() {
        // Back and outside touches cannot dismiss it, so the user must choose request or cancel;
        // cancel leaves live scanning running.
        new LenovoDialog.Builder(this)
                .title(R.string.permission_request_title)
                .content(R.string.permission_storage_content)
                .positive(R.string.confirm_request)
                .onPositive((dialog, which) -> {
                    dialog.dismiss();
                    requestStoragePermission();
                })
                .negative(R.string.cancel)
                .onNegative((dialog, which) -> dialog.dismiss())
                .setCancelable(false)
                .setTouchCancelable(false)
                .show();
    }

    @Override
    public void onScanResultCallback(AnalyzeResult<Result> result) {
        // Live results feed the same handleDecode path as images picked from the gallery.
        Log.d(TAG, "onScanResultCallback: " + result.getResult().getText());
        handleDecode(result.getResult().getText());
    }

    @Override
    public void onScanResultFailure() {
        super.onScanResultFailure();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Checked for null because the field is only assigned in onCreate.
        if (executorService != null) {
            executorService.shutdown();
        }
        executor.shutdown();
    }

    @Override
    public int getLayoutId() {
        // Supplies the layout the base scanning activity inflates.
        return R.layout.activity_capture_new;
    }
}
