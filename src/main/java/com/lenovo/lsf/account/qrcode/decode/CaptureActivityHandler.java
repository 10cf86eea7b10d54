/*
 * Runs the QR scanning loop on the UI thread. It starts a background decode thread, asks the
 * camera to deliver preview frames to that thread and auto-focus callbacks to this handler, and
 * reacts to the messages sent back. The ScanState field gates the loop: PREVIEW keeps frame and
 * focus requests going, SUCCESS pauses them after a result reaches the activity until a 1009
 * restart arrives, and DONE is set by quit. quit must be called when scanning ends, so the decode
 * thread is told to stop and queued replies are dropped.
 */
package com.lenovo.lsf.account.qrcode.decode;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;

import com.google.zxing.Result;
import com.lenovo.lsf.account.qrcode.camera.CameraManager;
import com.lenovo.lsf.account.qrcode.ui.CaptureActivity;
import com.lenovo.lsf.account.qrcode.view.ViewfinderCallback;
import com.lenovo.lsf.lenovoid.utility.LogUtil;

import java.util.Vector;

/**
 * &#x8fd9;&#x4e2a;handler&#x8d1f;&#x8d23;&#x63a5;&#x6536;&#x6d88;&#x606f;&#x5e76;&#x5904;&#x7406;&#x7ed3;&#x679c;
 *
 */
public final class CaptureActivityHandler extends Handler {

    private final CaptureActivity captureActivity;
    private final DecodeThread decodeThread;
    private ScanState state;

    public CaptureActivityHandler(CaptureActivity captureActivity,
            Vector decodeFormats, String characterSet) {
        this.captureActivity = captureActivity;
        decodeThread = new DecodeThread(captureActivity, decodeFormats, characterSet,
        		new ViewfinderCallback(captureActivity.getViewfinderView()));

        decodeThread.start();

        // Starting in SUCCESS is what lets the restartPreview call below pass its guard; any other
        // initial state would leave the camera previewing with no frame or focus requested.
        state = ScanState.SUCCESS;

        // &#x5f00;&#x59cb;&#x6444;&#x50cf;&#x5934;&#x9884;&#x89c8;
        CameraManager.get().startPreview();
        restartPreview();
    }

    private void restartPreview() {
        // Acts only at start-up or after a delivered result, so a 1009 message arriving mid-scan
        // does not queue a second frame request.
        if (state == ScanState.SUCCESS) {
            state = ScanState.PREVIEW;
            if (CameraManager.get() != null) {
                CameraManager.get().requestPreviewFrame(decodeThread.getHandler(), 1002);
                CameraManager.get().requestAutoFocus(this, 1001);
            }
            captureActivity.drawViewfinder();
        }
    }

    public void quit() {
        state = ScanState.DONE;
        if (CameraManager.get() != null) {
            CameraManager.get().stopPreview();
        }
        //quit&#x6d88;&#x606f;
        Message quit = Message.obtain(decodeThread.getHandler(), 1008);
        quit.sendToTarget();
        decodeThread.interrupt();
        // Pending focus and decode replies are removed so that none of them sets PREVIEW again or
        // requests another frame after the scan has ended.
        removeMessages(1001);
        removeMessages(1004);
        removeMessages(1003);
    }

    @Override
    public void handleMessage(Message message) {
        int what = message.what;

        LogUtil.log("CaptureActivityHandler", "message.what is: " + what);
        Bitmap barcode = null;
        switch (message.what) {
            case 100:
                Bundle bundle = message.getData();
                if (null != bundle) {
                    barcode = bundle.getParcelable("barcode_bitmap");
                }
                captureActivity.getViewfinderView().drawResultBitmap(barcode);
                break;

            case 1001:
                // Auto-focus re-arms itself each time it completes, but only while in PREVIEW, so
                // the loop stops once a result is accepted or quit runs.
                if (state == ScanState.PREVIEW){
                    if (CameraManager.get() != null) {
                        CameraManager.get().requestAutoFocus(this, 1001);
                    }
                }
                break;

            case 1004:
                Log.d("CaptureActivityHandler", "Got decode succeeded message");

                // matches needs the whole text to be digits. A result of 12345 is skipped and a
                // new frame is requested, while abc123 goes to the activity and scanning pauses in
                // SUCCESS.
                if (((Result) message.obj).getText().matches("[0-9]+")) {
                    state = ScanState.PREVIEW;
                    if (CameraManager.get() != null) {
                        CameraManager.get().requestPreviewFrame(decodeThread.getHandler(), 1002);
                    }
                } else {
                    state = ScanState.SUCCESS;
                    bundle = message.getData();
                    barcode = null;
                    if (bundle != null) {
                        barcode = bundle.getParcelable("barcode_bitmap");
                    }
                    captureActivity.handleDecode((Result) message.obj, barcode);
                }
                break;

            case 1003:
                // Only a new frame is requested here; the auto-focus loop keeps running
                // separately.
                state = ScanState.PREVIEW;
                if (CameraManager.get() != null) {
                    CameraManager.get().requestPreviewFrame(decodeThread.getHandler(), 1002);
                }
                break;

            case 1009:
                Log.d("CaptureActivityHandler", "Got restart preview message");
                restartPreview();
                break;

            case 1007:
                Log.d("CaptureActivityHandler", "Got product query message");
                String url = (String) message.obj;

                // The string in message.obj is opened with a VIEW intent, and
                // CLEAR_WHEN_TASK_RESET lets that screen be cleared when the task is reset.
                Intent intent = new Intent("android.intent.action.VIEW", Uri.parse(url));
                intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_WHEN_TASK_RESET);
                captureActivity.startActivity(intent);
                break;

            case 1010:
                Log.d("CaptureActivityHandler", "Got return scan result message");
                // message.obj must be the result Intent; it is returned as RESULT_OK and the
                // capture screen closes.
                captureActivity.setResult(Activity.RESULT_OK, (Intent) message.obj);
                captureActivity.finish();
                break;
        }
    }

}
