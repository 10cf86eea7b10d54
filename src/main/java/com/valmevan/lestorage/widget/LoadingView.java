/*
 * A lazy singleton that holds at most one Dialog in mDialog. Every show overload funnels into the
 * five-argument form. That form closes any current dialog, inflates a fresh layout, starts an
 * endless one-second rotation on the icon and, when seconds is positive, posts mTimeout on the
 * main-thread handler. dismiss cancels that pending timeout before closing, so an old timer cannot
 * close a newer dialog.
 */
package com.valmevan.lestorage.widget;

import android.app.Activity;
import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Handler;
import android.os.Looper;
import android.view.LayoutInflater;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.LinearInterpolator;
import android.view.animation.RotateAnimation;
import android.widget.TextView;

import com.valmevan.lestorage.R;

/**
 * The one loading dialog of the app: a turning icon with an optional message. Showing it again
 * replaces the one on screen; with a time limit it closes itself after that many seconds.
 */
public class LoadingView {

    /**
     * Created on the first getInstance call under the class lock, then reused for dialogs on
     * whichever activity calls show.
     */
    private static LoadingView instance;

    private final Handler mHandler = new Handler(Looper.getMainLooper());
    /**
     * A single Runnable instance, so removeCallbacks in dismiss cancels exactly the pending
     * timeout.
     */
    private final Runnable mTimeout = this::dismiss;
    private Dialog mDialog;

    public static synchronized LoadingView getInstance() {
        if (instance == null) {
            instance = new LoadingView();
        }
        return instance;
    }

    public void show(Activity activity) {
        show(activity, 0, false, 0, null);
    }

    public void show(Activity activity, int messId) {
        show(activity, messId, false, 0, null);
    }

    public void show(Activity activity, int messId, boolean touchCancel) {
        show(activity, messId, touchCancel, 0, null);
    }

    public void show(Activity activity, int messId, int seconds, DialogInterface.OnDismissListener dismissListener) {
        show(activity, messId, false, seconds, dismissListener);
    }

    public void show(Activity activity, int messId, boolean touchCancel, int seconds,
                     DialogInterface.OnDismissListener dismissListener) {
        // A null or finishing activity shows nothing and leaves any current dialog untouched.
        if (activity == null || activity.isFinishing()) {
            return;
        }
        dismiss();
        View view = LayoutInflater.from(activity).inflate(R.layout.dialog_loading, null);
        TextView messageTv = view.findViewById(R.id.tip_info);
        // A messId of 0 hides the message line, so only the spinning icon shows.
        if (messId != 0) {
            messageTv.setText(messId);
        } else {
            messageTv.setVisibility(View.GONE);
        }
        RotateAnimation rotate = new RotateAnimation(0, 360, Animation.RELATIVE_TO_SELF, 0.5f,
                Animation.RELATIVE_TO_SELF, 0.5f);
        rotate.setDuration(1000);
        rotate.setRepeatCount(Animation.INFINITE);
        rotate.setInterpolator(new LinearInterpolator());
        view.findViewById(R.id.iv_loading).startAnimation(rotate);

        mDialog = new Dialog(activity, R.style.LenovoDialogTheme);
        mDialog.setContentView(view);
        // touchCancel controls both the back key and outside taps. The shorter overloads pass
        // false, so the dialog stays until dismiss or the timeout.
        mDialog.setCancelable(touchCancel);
        mDialog.setCanceledOnTouchOutside(touchCancel);
        mDialog.setOnDismissListener(dismissListener);
        mDialog.show();
        if (seconds > 0) {
            // Computed as a long, so 10 seconds becomes 10000 ms without int overflow for large
            // values.
            mHandler.postDelayed(mTimeout, seconds * 1000L);
        }
    }

    public boolean isShown() {
        return mDialog != null && mDialog.isShowing();
    }

    public void dismiss() {
        mHandler.removeCallbacks(mTimeout);
        // mDialog is cleared before closing, so isShown already reports false when the dismiss
        // listener runs, and a nested dismiss call finds nothing to close.
        Dialog dialog = mDialog;
        mDialog = null;
        if (dialog != null && dialog.isShowing()) {
            // The activity that showed it may already be gone.
            try {
                dialog.dismiss();
            } catch (IllegalArgumentException ignored) {
            }
        }
    }
}
