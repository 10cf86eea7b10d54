/*
 * Base fragment that ties an optional back-press callback to the fragment lifecycle and provides
 * short view-lookup helpers. When a subclass sets onBackPressedCallback, the callback is enabled
 * only while the fragment is resumed, so a paused fragment does not intercept back, and it is
 * removed from its dispatcher in onDestroy. compositeDisposable is cleared in onDestroyView, so
 * view-bound subscriptions stop when the view is torn down even though the fragment may live on.
 */
package com.valmevan.lestorage.ui;

import android.os.Bundle;
import android.view.View;

import androidx.activity.OnBackPressedCallback;
import androidx.annotation.IdRes;
import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;

import com.valmevan.lestorage.widget.TitleLayout;

import io.reactivex.rxjava3.disposables.CompositeDisposable;

public class BaseFragment extends Fragment {
    private static final String TAG = "BaseFragment";
    public BaseActivity mActivity;
    public CompositeDisposable compositeDisposable = new CompositeDisposable();
    //标题
    public TitleLayout mTitleLayout;

    public OnBackPressedCallback onBackPressedCallback;

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    public void onResume() {
        super.onResume();
        if (onBackPressedCallback != null) {
            onBackPressedCallback.setEnabled(true);
        }
    }

    public void onPause() {
        super.onPause();
        if (onBackPressedCallback != null) {
            onBackPressedCallback.setEnabled(false);
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        if (onBackPressedCallback != null) {
            onBackPressedCallback.remove();
        }
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        compositeDisposable.clear();
    }

    /**
     * Finds id inside the given view and casts it to the caller's type. A missing id makes the
     * setter overloads throw NullPointerException, and a wrong type fails with ClassCastException
     * where the result is assigned.
     */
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
        t.setVisibility(visib);
        t.setOnClickListener(listener);
        return t;
    }

}
