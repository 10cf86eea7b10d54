/*
 * The clear icon lives in the end compound-drawable slot. updateClearIcon recomputes it after
 * every text change and focus change and keeps whatever start, top and bottom drawables are
 * already set. onTouchEvent treats a finger lift within the icon's width at the end edge as a
 * clear; in right-to-left layouts that edge is the left one.
 */
package com.valmevan.lestorage.widget;

import android.content.Context;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.AttributeSet;
import android.view.MotionEvent;

import androidx.appcompat.widget.AppCompatEditText;
import androidx.core.content.ContextCompat;

import com.valmevan.lestorage.R;

/**
 * An EditText with a clear icon at its end, shown while it has focus and holds text; touching the
 * icon empties the field.
 */
public class ClearEditText extends AppCompatEditText {

    /**
     * Loaded once per view. Its bounds are set to its intrinsic size because
     * setCompoundDrawablesRelative needs bounds, and the touch test uses that width as the hit
     * zone.
     */
    private final Drawable mClearDrawable;

    public ClearEditText(Context context) {
        this(context, null);
    }

    public ClearEditText(Context context, AttributeSet attrs) {
        this(context, attrs, android.R.attr.editTextStyle);
    }

    public ClearEditText(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        mClearDrawable = ContextCompat.getDrawable(context, R.drawable.icon_edittext_clear);
        mClearDrawable.setBounds(0, 0, mClearDrawable.getIntrinsicWidth(), mClearDrawable.getIntrinsicHeight());
        addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                updateClearIcon();
            }

            @Override
            public void afterTextChanged(Editable s) {
            }
        });
        // A new view has no focus, so this leaves the end slot empty until the field is focused
        // and holds text.
        updateClearIcon();
    }

    @Override
    protected void onFocusChanged(boolean focused, int direction, Rect previouslyFocusedRect) {
        super.onFocusChanged(focused, direction, previouslyFocusedRect);
        updateClearIcon();
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // Checking slot 2, the end slot, makes the hit count only while the icon is shown. In
        // left-to-right layouts, with width 300, end padding 10 and a 24 px icon, a lift at x of
        // 266 or more clears the field.
        if (event.getAction() == MotionEvent.ACTION_UP && getCompoundDrawablesRelative()[2] != null
                && (getLayoutDirection() == LAYOUT_DIRECTION_RTL
                        ? event.getX() <= getPaddingEnd() + mClearDrawable.getBounds().width()
                        : event.getX() >= getWidth() - getPaddingEnd() - mClearDrawable.getBounds().width())) {
            // setText fires onTextChanged, which hides the icon again. Returning true without
            // calling super keeps this lift from also reaching the normal EditText handling.
            setText("");
            return true;
        }
        return super.onTouchEvent(event);
    }

    private void updateClearIcon() {
        Drawable[] drawables = getCompoundDrawablesRelative();
        boolean show = hasFocus() && length() > 0;
        setCompoundDrawablesRelative(drawables[0], drawables[1], show ? mClearDrawable : null, drawables[3]);
    }
}
