/*
 * Stacks a full-size, center-cropped background image under a centered image and spins the
 * centered one with an endless linear rotation. The animator is built once during construction and
 * targets only the centered image, so callers drive it through startRotation and stopRotation.
 * Both check isRunning first, so repeated calls to either are harmless.
 */
package com.valmevan.lestorage.widget;

import android.animation.ObjectAnimator;
import android.content.Context;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.animation.LinearInterpolator;
import android.widget.FrameLayout;
import android.widget.ImageView;

import com.valmevan.lestorage.R;

public class ScanView extends FrameLayout {

    private ObjectAnimator rotateAnimator;

    public ScanView(Context context) {
        this(context, null);
    }

    public ScanView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public ScanView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);

        init(context);
    }

    private void init(Context context) {
        ImageView ivBackground = new ImageView(context);
        ivBackground.setImageResource(R.drawable.bg_scan);
        ivBackground.setScaleType(ImageView.ScaleType.CENTER_CROP);
        addView(ivBackground, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));

        ImageView ivScan = new ImageView(context);
        ivScan.setImageResource(R.drawable.img_scan);
        ivScan.setScaleType(ImageView.ScaleType.CENTER);
        LayoutParams layoutParams = new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
        layoutParams.gravity = Gravity.CENTER;
        addView(ivScan, layoutParams);

        // Each cycle turns from 0 to 360 degrees in 3000 ms, which is 120 degrees per second; with
        // a linear interpolator and infinite repeats, the wrap from 360 back to 0 shows no pause.
        rotateAnimator = ObjectAnimator.ofFloat(ivScan, "rotation", 0f, 360f);
        rotateAnimator.setDuration(3000);
        rotateAnimator.setInterpolator(new LinearInterpolator());
        rotateAnimator.setRepeatCount(ObjectAnimator.INFINITE);
    }

    public void startRotation() {
        if (!rotateAnimator.isRunning()) {
            rotateAnimator.start();
        }
    }

    public void stopRotation() {
        if (rotateAnimator.isRunning()) {
            // cancel leaves the image at whatever angle it had reached, and a later start begins
            // again from 0.
            rotateAnimator.cancel();
        }
    }
}
