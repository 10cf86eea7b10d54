/*
 * Draws an on/off toggle with no drawables. The constructor removes the compound button's default
 * drawable and background, so onDraw alone paints the track and knob. CompoundButton supplies the
 * checked state and click toggling.
 */
package com.valmevan.lestorage.widget;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.widget.CompoundButton;

import androidx.core.content.ContextCompat;

import com.valmevan.lestorage.R;

/**
 * An on/off toggle that draws itself: a rounded track, coloured when on, with a white knob at
 * the right (on) or left (off). A click toggles it and notifies the OnCheckedChangeListener.
 */
public class SwitchButton extends CompoundButton {

    private final Paint mPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final RectF mRect = new RectF();

    public SwitchButton(Context context) {
        this(context, null);
    }

    public SwitchButton(Context context, AttributeSet attrs) {
        super(context, attrs);
        setButtonDrawable(null);
        setBackground(null);
        setClickable(true);
        setFocusable(true);
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        float density = getResources().getDisplayMetrics().density;
        // resolveSize uses the 44×24 dp default under wrap_content, for example 132×72 px at
        // density 3, but an exact size, or a smaller bound from the parent, takes precedence.
        setMeasuredDimension(resolveSize((int) (44 * density), widthMeasureSpec),
                resolveSize((int) (24 * density), heightMeasureSpec));
    }

    @Override
    protected void onDraw(Canvas canvas) {
        float w = getWidth(), h = getHeight();
        float radius = h / 2f;
        mRect.set(0, 0, w, h);
        mPaint.setColor(ContextCompat.getColor(getContext(), isChecked() ? R.color.main_color : R.color.line_gray));
        // A disabled switch halves the track's opacity. The knob's setColor below resets alpha
        // from the white colour, so only the track fades.
        if (!isEnabled()) {
            mPaint.setAlpha(128);
        }
        canvas.drawRoundRect(mRect, radius, radius, mPaint);
        // The knob is inset by a twelfth of the height. For example, at h=72 the track radius is
        // 36, the inset is 6 and the knob radius is 30, centred at w-36 when on and at 36 when
        // off.
        float inset = h / 12f;
        float cx = isChecked() ? w - radius : radius;
        mPaint.setColor(ContextCompat.getColor(getContext(), R.color.white));
        canvas.drawCircle(cx, radius, radius - inset, mPaint);
    }
}
