// Part of the stand-in for the sign-in SDK's QR scanner (com.lenovo.lsf.account.qrcode.camera): drives the
// camera (android.hardware.Camera) and hands preview frames and focus ticks to the scanner's handlers.
package com.lenovo.lsf.account.qrcode.camera;

import android.hardware.Camera;
import android.os.Handler;
import android.view.SurfaceHolder;

import java.io.IOException;

public final class CameraManager {
    private static final long AUTO_FOCUS_INTERVAL_MS = 1500L;
    private static final CameraManager INSTANCE = new CameraManager();
    private Camera camera;
    private boolean previewing;

    private CameraManager() {
    }

    public static CameraManager get() {
        return INSTANCE;
    }

    public void openDriver(SurfaceHolder holder) throws IOException {
        if (camera == null) {
            camera = Camera.open();
            if (camera == null) {
                throw new IOException("no back-facing camera");
            }
        }
        camera.setPreviewDisplay(holder);
    }

    public void closeDriver() {
        if (camera != null) {
            camera.release();
            camera = null;
            previewing = false;
        }
    }

    public void startPreview() {
        if (camera != null && !previewing) {
            camera.startPreview();
            previewing = true;
        }
    }

    public void stopPreview() {
        if (camera != null && previewing) {
            camera.setOneShotPreviewCallback(null);
            camera.stopPreview();
            previewing = false;
        }
    }

    /** Sends the next preview frame to handler as message what: obj the NV21 bytes, arg1 width, arg2 height. */
    public void requestPreviewFrame(final Handler handler, final int what) {
        if (camera != null && previewing) {
            camera.setOneShotPreviewCallback(new Camera.PreviewCallback() {
                @Override
                public void onPreviewFrame(byte[] data, Camera c) {
                    Camera.Size size = c.getParameters().getPreviewSize();
                    handler.obtainMessage(what, size.width, size.height, data).sendToTarget();
                }
            });
        }
    }

    /** Focuses once, then sends message what to handler a little later so it can ask again. */
    public void requestAutoFocus(final Handler handler, final int what) {
        if (camera != null && previewing) {
            camera.autoFocus(new Camera.AutoFocusCallback() {
                @Override
                public void onAutoFocus(boolean success, Camera c) {
                    handler.sendEmptyMessageDelayed(what, AUTO_FOCUS_INTERVAL_MS);
                }
            });
        }
    }
}
