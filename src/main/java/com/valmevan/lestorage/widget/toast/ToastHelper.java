/*
 * Static toast utility: texts from any thread are routed to the main looper, where the one stored
 * toast is cancelled and replaced by a new ToastCompat carrying an inflated custom view, centered
 * on screen.
 */
package com.valmevan.lestorage.widget.toast;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.TextView;
import android.widget.Toast;

import com.valmevan.lestorage.MyApplication;
import com.valmevan.lestorage.R;

/**
 * Shows one short toast at a time, from any thread, with the app's own toast view. A new toast
 * replaces the one still showing; empty texts show nothing.
 */
public class ToastHelper {

    private static final Handler HANDLER = new Handler(Looper.getMainLooper());
    /**
     * Set only by show on the main thread; null after cancelToast.
     */
    private static ToastCompat mToast;

    public static void showToast(int resId) {
        showToast(MyApplication.getAppContext().getString(resId));
    }

    public static void showToast(final String msg) {
        if (TextUtils.isEmpty(msg)) {
            return;
        }
        // On the main thread the toast shows at once; elsewhere it is posted, so views are never
        // built on worker threads.
        if (Looper.myLooper() == Looper.getMainLooper()) {
            show(msg);
        } else {
            HANDLER.post(() -> show(msg));
        }
    }

    public static void cancelToast() {
        if (mToast != null) {
            mToast.getBaseToast().cancel();
            mToast = null;
        }
    }

    private static void show(String msg) {
        // Cancelling first means fast repeated calls leave only the latest text on screen.
        cancelToast();
        Context context = MyApplication.getAppContext();
        View view = LayoutInflater.from(context).inflate(R.layout.layout_view_toast, null);
        ((TextView) view.findViewById(R.id.tip_info)).setText(msg);
        mToast = ToastCompat.makeText(context, msg, Toast.LENGTH_SHORT);
        mToast.setView(view);
        mToast.setGravity(Gravity.CENTER, 0, 0);
        mToast.show();
    }
}
