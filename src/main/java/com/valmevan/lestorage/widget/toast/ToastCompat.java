/*
 * Wraps a platform Toast made by Toast.makeText inside a Toast subclass, so callers hold a
 * ToastCompat while each overridden method forwards to the wrapped toast. The outer instance built
 * by super(context) only supplies the type; settings and showing all go through the inner toast,
 * which getBaseToast exposes. makeText and setView pass the toast's view to setContextCompat along
 * with a ToastContext.
 */
package com.valmevan.lestorage.widget.toast;

import android.content.Context;
import android.content.res.Resources;
import android.view.View;
import android.widget.Toast;

public final class ToastCompat extends Toast {

    private final Toast toast;

    public ToastCompat(Context context, Toast toast) {
        super(context);
        this.toast = toast;
    }

    @SuppressWarnings("deprecation")
    public static ToastCompat makeText(Context context, CharSequence text, int duration) {
        final Toast toast = Toast.makeText(context, text, duration);

        View view = toast.getView();
        ToastContext newContext = new ToastContext(context, toast);
        setContextCompat(view, newContext);

        return new ToastCompat(context, toast);
    }

    /**
     * getString itself throws NotFoundException for an unknown ID. A resource that resolves to an
     * empty string is refused with the same exception instead of showing an empty toast.
     */
    public static ToastCompat makeText(Context context, int resId, int duration) throws Resources.NotFoundException {
        String text = context.getResources().getString(resId);

        if (null != text && !text.isEmpty()) {
            return makeText(context, text, duration);
        } else {
            throw new Resources.NotFoundException("Invalid resource ID: " + resId);
        }
    }

    @Override
    public void show() {
        toast.show();
    }

    @Override
    public void setDuration(int duration) {
        toast.setDuration(duration);
    }

    @Override
    public void setGravity(int gravity, int xOffset, int yOffset) {
        toast.setGravity(gravity, xOffset, yOffset);
    }

    @Override
    public void setMargin(float horizontalMargin, float verticalMargin) {
        toast.setMargin(horizontalMargin, verticalMargin);
    }

    @Override
    public void setText(int resId) {
        toast.setText(resId);
    }

    @Override
    public void setText(CharSequence text) {
        toast.setText(text);
    }

    /**
     * Unlike makeText, which pairs the view's context with the inner toast, this pairs the new
     * view's context with the wrapper itself.
     */
    @Override
    public void setView(View view) {
        toast.setView(view);

        ToastContext newContext = new ToastContext(view.getContext(), this);
        setContextCompat(view, newContext);
    }

    @Override
    public float getHorizontalMargin() {
        return toast.getHorizontalMargin();
    }

    @Override
    public float getVerticalMargin() {
        return toast.getVerticalMargin();
    }

    @Override
    public int getDuration() {
        return toast.getDuration();
    }

    @Override
    public int getGravity() {
        return toast.getGravity();
    }

    @Override
    public int getXOffset() {
        return toast.getXOffset();
    }

    @Override
    public int getYOffset() {
        return toast.getYOffset();
    }

    @Override
    public View getView() {
        return toast.getView();
    }

    /**
     * Gives callers the platform toast that actually displays, for APIs that need the real Toast
     * rather than the wrapper.
     */
    public Toast getBaseToast() {
        return this.toast;
    }

    private static void setContextCompat(View view, Context context) {
        // Intentionally does nothing.
    }
}
