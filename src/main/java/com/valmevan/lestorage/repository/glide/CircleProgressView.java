/*
 * Draws a full track circle with one paint, a progress arc over it with a second and the centred
 * percentage text with a third. The constructor reads each look from XML attributes, falling back
 * to dp defaults. setProgress clamps the value and asks for a redraw. onMeasure requests a square
 * sized from the radius, and onDraw shrinks the ring when the view gets less room.
 */
package com.valmevan.lestorage.repository.glide;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.View;

import com.valmevan.lestorage.R;

/**
 * A ring that fills clockwise with the progress (0-100) and shows the percentage in its middle.
 */
public class CircleProgressView extends View {
    private final Paint mNormalPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint mReachPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint mTextPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final RectF mRect = new RectF();
    private int mRadius;
    private int mStartArc;
    private boolean mTextVisible;
    private String mPrefix;
    private String mSuffix;
    private int mProgress;

    public CircleProgressView(Context context) {
        this(context, null);
    }

    public CircleProgressView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public CircleProgressView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        TypedArray a = context.obtainStyledAttributes(attrs, R.styleable.CircleProgressView);
        mReachPaint.setColor(a.getColor(R.styleable.CircleProgressView_cpv_progressReachColor, Color.parseColor("#3F7CF6")));
        mReachPaint.setStrokeWidth(a.getDimension(R.styleable.CircleProgressView_cpv_progressReachSize, dp(4)));
        mNormalPaint.setColor(a.getColor(R.styleable.CircleProgressView_cpv_progressNormalColor, Color.parseColor("#E5E5E5")));
        mNormalPaint.setStrokeWidth(a.getDimension(R.styleable.CircleProgressView_cpv_progressNormalSize, dp(4)));
        mTextPaint.setColor(a.getColor(R.styleable.CircleProgressView_cpv_progressTextColor, Color.parseColor("#333333")));
        mTextPaint.setTextSize(a.getDimension(R.styleable.CircleProgressView_cpv_progressTextSize, dp(14)));
        mTextVisible = a.getBoolean(R.styleable.CircleProgressView_cpv_progressTextVisible, true);
        mPrefix = a.getString(R.styleable.CircleProgressView_cpv_progressTextPrefix);
        mSuffix = a.getString(R.styleable.CircleProgressView_cpv_progressTextSuffix);
        // Canvas angles start at the 3 o'clock point and grow clockwise, so the default -90 starts
        // the arc at the top.
        mStartArc = a.getInt(R.styleable.CircleProgressView_cpv_progressStartArc, -90);
        mRadius = a.getDimensionPixelSize(R.styleable.CircleProgressView_cpv_radius, (int) dp(30));
        boolean capRound = a.getBoolean(R.styleable.CircleProgressView_cpv_reachCapRound, true);
        // All attributes are read before recycle, because the TypedArray must not be used after
        // it.
        a.recycle();
        mNormalPaint.setStyle(Paint.Style.STROKE);
        mReachPaint.setStyle(Paint.Style.STROKE);
        mReachPaint.setStrokeCap(capRound ? Paint.Cap.ROUND : Paint.Cap.BUTT);
        mTextPaint.setTextAlign(Paint.Align.CENTER);
        if (mPrefix == null) mPrefix = "";
        // Unset text attributes give no prefix and a % suffix, so progress 42 shows as "42%".
        if (mSuffix == null) mSuffix = "%";
    }

    private float dp(float v) {
        return TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, v, getResources().getDisplayMetrics());
    }

    public int getProgress() {
        return mProgress;
    }

    public void setProgress(int progress) {
        // Clamped to 0-100, so 150 becomes 100 and -5 becomes 0; invalidate schedules onDraw with
        // the new value.
        mProgress = Math.max(0, Math.min(100, progress));
        invalidate();
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // Wanted side is the diameter plus the thicker stroke plus horizontal padding. With a 30
        // dp radius and 4 dp strokes at density 2 that is 60*2+8 = 128 px before padding;
        // resolveSize then keeps, caps or replaces it per spec.
        int size = (int) (mRadius * 2 + Math.max(mNormalPaint.getStrokeWidth(), mReachPaint.getStrokeWidth()))
                + getPaddingLeft() + getPaddingRight();
        setMeasuredDimension(resolveSize(size, widthMeasureSpec), resolveSize(size, heightMeasureSpec));
    }

    @Override
    protected void onDraw(Canvas canvas) {
        float cx = getWidth() / 2f;
        float cy = getHeight() / 2f;
        float stroke = Math.max(mNormalPaint.getStrokeWidth(), mReachPaint.getStrokeWidth());
        // The stroke is centred on the path, so half of it lies outside r; r is cut until that
        // half fits in the smaller view side, and it never grows past mRadius.
        float r = Math.min(mRadius, Math.min(cx, cy) - stroke / 2);
        mRect.set(cx - r, cy - r, cx + r, cy + r);
        canvas.drawCircle(cx, cy, r, mNormalPaint);
        // Sweep is progress*3.6 degrees, so 25 gives a 90° quarter; at 0 the call is skipped and
        // no reach paint is drawn.
        if (mProgress > 0) canvas.drawArc(mRect, mStartArc, mProgress * 360f / 100, false, mReachPaint);
        if (mTextVisible) {
            Paint.FontMetrics fm = mTextPaint.getFontMetrics();
            // ascent is negative and descent positive, so subtracting their mean lowers the
            // baseline until the middle of the text sits on cy.
            canvas.drawText(mPrefix + mProgress + mSuffix, cx, cy - (fm.ascent + fm.descent) / 2, mTextPaint);
        }
    }
}
