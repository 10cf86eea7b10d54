/*
 * Lowest base activity. It caps the font scale at 1 whatever the system setting, wraps a single
 * shared loading indicator, and supplies $ helpers that find a view by id and can also set its
 * visibility and click listener. The cap lives in getResources, so any resource lookup, and
 * onConfigurationChanged when the user enlarges text, resets the scale.
 */
package com.valmevan.lestorage.ui;

import android.content.DialogInterface;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.os.Bundle;
import android.view.View;

import androidx.annotation.IdRes;
import androidx.annotation.NonNull;
import androidx.appcompat.app.AppCompatActivity;

import com.valmevan.lestorage.widget.LoadingView;
import com.valmevan.lestorage.widget.toast.ToastHelper;

public class BaseIDActivity extends AppCompatActivity {

    protected View mRootView;
    protected LoadingView mLoadingView;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Comes from getInstance, so every screen shows and dismisses the same indicator. It stays
        // null until onCreate runs, so the loading methods need the activity to have been created.
        mLoadingView = LoadingView.getInstance();
    }

    /**
     * Returns null for a missing id, which makes the overloads below throw when they call their
     * setter.
     */
    public <T extends View> T $(@IdRes int id) {
        return super.findViewById(id);
    }

    public <T extends View> T $(@IdRes int id, int visib) {
        T t = $(id);
        t.setVisibility(visib);
        return t;
    }

    public <T extends View> T $(@IdRes int id, View.OnClickListener listener) {
        T t = $(id);
        t.setOnClickListener(listener);
        return t;
    }

    public <T extends View> T $(@IdRes int id, View.OnClickListener listener, int visib) {
        T t = $(id);
        t.setOnClickListener(listener);
        t.setVisibility(visib);
        return t;
    }

    public <T extends View> T $(@NonNull View view, @IdRes int id) {
        return view.findViewById(id);
    }

    public <T extends View> T $(@NonNull View view, @IdRes int id, int visib) {
        T t = $(view, id);
        t.setVisibility(visib);
        return t;
    }

    public <T extends View> T $(@NonNull View view, @IdRes int id, View.OnClickListener listener) {
        T t = $(view, id);
        t.setOnClickListener(listener);
        return t;
    }

    public <T extends View> T $(@NonNull View view, @IdRes int id, View.OnClickListener listener, int visib) {
        T t = $(view, id);
        t.setOnClickListener(listener);
        t.setVisibility(visib);
        return t;
    }

    @Override
    public void onConfigurationChanged(@NonNull Configuration newConfig) {
        // Calls getResources only for its side effect, so the cap is reapplied before the
        // superclass handles the new configuration.
        if (newConfig.fontScale > 1) {
            this.getResources();
        }
        super.onConfigurationChanged(newConfig);
    }

    @Override
    public Resources getResources() {
        Resources res = super.getResources();
        Configuration config = res.getConfiguration();
        // A scale above 1 is replaced by a new Configuration with fontScale 1, so a system setting
        // of 1.3 renders text at 1.0. Scales of 1 or below pass through unchanged.
        if (config.fontScale > 1) {
            config = new Configuration();
            config.fontScale = 1;
            res.updateConfiguration(config, res.getDisplayMetrics());
        }
        return res;
    }

    public void showLoading() {
        mLoadingView.show(this);
    }

    /**
     * Cancels any visible toast so that it does not sit over the loading view. The final overload
     * skips this step and passes touchCancel ahead of seconds to show.
     */
    public void showLoading(int messId) {
        ToastHelper.cancelToast();
        mLoadingView.show(this, messId);
    }

    public void showLoading(int messId, boolean touchCancel) {
        ToastHelper.cancelToast();
        mLoadingView.show(this, messId, touchCancel);
    }

    public void showLoading(int messId, int seconds, DialogInterface.OnDismissListener dismissListener) {
        ToastHelper.cancelToast();
        mLoadingView.show(this, messId, seconds, dismissListener);
    }

    public void showLoading(int messId, int seconds, boolean touchCancel, DialogInterface.OnDismissListener dismissListener) {
        mLoadingView.show(this, messId, touchCancel, seconds, dismissListener);
    }

    /**
     * Dismisses only when the indicator is shown, so finish and onDestroy can call this without
     * checking first.
     */
    public void dismissLoading() {
        if (mLoadingView.isShown()) {
            mLoadingView.dismiss();
        }
    }

}
