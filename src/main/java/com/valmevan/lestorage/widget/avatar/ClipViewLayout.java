/*
 * A cropping widget: a matrix-scaled child ImageView shows a decoded bitmap, touch events pan and
 * pinch-zoom it by editing one shared Matrix, and the drawing pass lays a mask with a cleared
 * square or circle over it. The frame is computed from the view size, and the picture is re-fitted
 * to cover it on each size change and each load, so loading before or after layout both end
 * fitted. clip() replays the same Matrix onto a new bitmap offset by the frame.
 */
package com.valmevan.lestorage.widget.avatar;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.RectF;
import android.net.Uri;
import android.util.AttributeSet;
import android.util.Log;
import android.view.MotionEvent;
import android.view.ScaleGestureDetector;
import android.widget.FrameLayout;
import android.widget.ImageView;

import com.valmevan.lestorage.R;

import java.io.IOException;
import java.io.InputStream;

/**
 * Crop view of the avatar screen: the picture can be moved with one finger and zoomed with two
 * under a dimmed mask with a square clip frame (clipType rectangle) or a round one (circle);
 * clip() returns the part of the picture inside the frame.
 */
public class ClipViewLayout extends FrameLayout {
    private static final String TAG = "ClipViewLayout";
    /**
     * Any clipType value other than this one draws a square frame; this value is also the default
     * when the attribute is absent.
     */
    private static final int TYPE_CIRCLE = 1;

    private final ImageView mImageView;
    /**
     * Holds the picture's placement: fitting, dragging and zooming all change it, the ImageView
     * displays it and clip() reuses it.
     */
    private final Matrix mMatrix = new Matrix();
    private final Paint mPaint = new Paint(Paint.ANTI_ALIAS_FLAG | Paint.FILTER_BITMAP_FLAG);
    /**
     * Frame in view coordinates, always square; empty until the first size change, and fitImage
     * and clip do nothing while it is empty.
     */
    private final RectF mClipRect = new RectF();
    private final ScaleGestureDetector mScaleDetector;
    private final int mClipType;
    private final float mBorderWidth;
    private final float mHorizontalPadding;
    private Bitmap mBitmap;
    private float mLastX, mLastY;
    /**
     * Finger count at the previous event, with a lifting finger already subtracted; a drag step
     * needs this and the current count both to be one.
     */
    private int mLastPointerCount;

    public ClipViewLayout(Context context) {
        this(context, null);
    }

    public ClipViewLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
        float density = getResources().getDisplayMetrics().density;
        TypedArray a = context.obtainStyledAttributes(attrs, R.styleable.ClipViewLayout);
        mClipType = a.getInt(R.styleable.ClipViewLayout_clipType, TYPE_CIRCLE);
        // Defaults are one density unit of border and 30 density units of side margin.
        mBorderWidth = a.getDimension(R.styleable.ClipViewLayout_clipBorderWidth, density);
        mHorizontalPadding = a.getDimension(R.styleable.ClipViewLayout_mHorizontalPadding, 30 * density);
        a.recycle();

        mImageView = new ImageView(context);
        // MATRIX scale type makes the ImageView draw the bitmap through setImageMatrix instead of
        // fitting it itself.
        mImageView.setScaleType(ImageView.ScaleType.MATRIX);
        addView(mImageView, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
        setWillNotDraw(false);
        mScaleDetector = new ScaleGestureDetector(context, new ScaleGestureDetector.SimpleOnScaleGestureListener() {
            @Override
            public boolean onScale(ScaleGestureDetector detector) {
                // Each callback multiplies the current matrix by the step factor around the
                // fingers' midpoint, so steps compound: 1.1 then 1.1 gives about 1.21.
                mMatrix.postScale(detector.getScaleFactor(), detector.getScaleFactor(),
                        detector.getFocusX(), detector.getFocusY());
                mImageView.setImageMatrix(mMatrix);
                return true;
            }
        });
    }

    /**
     * Loads the picture, scaled down to about twice the view's width, and fits it over the frame.
     */
    public void setImageSrc(Uri uri) {
        if (uri == null) return;
        try {
            BitmapFactory.Options options = new BitmapFactory.Options();
            options.inJustDecodeBounds = true;
            // This pass reads only the size; decode opens a fresh stream each call, since this
            // pass consumes the first one.
            decode(uri, options);
            int target = Math.max(getResources().getDisplayMetrics().widthPixels * 2, 1);
            options.inSampleSize = 1;
            // Doubles the sample size while the next doubling still leaves the long side at or
            // above the target. Screen width 1080 gives target 2160; for a 6000-pixel side,
            // 6000/2=3000 passes so the size becomes 2, 6000/4=1500 fails, and about 3000 pixels
            // are decoded.
            while (Math.max(options.outWidth, options.outHeight) / (options.inSampleSize * 2) >= target) {
                options.inSampleSize *= 2;
            }
            options.inJustDecodeBounds = false;
            mBitmap = decode(uri, options);
        } catch (IOException | SecurityException e) {
            Log.e(TAG, "setImageSrc: " + e.getMessage());
            // With no bitmap the image is cleared and fitImage returns at once.
            mBitmap = null;
        }
        mImageView.setImageBitmap(mBitmap);
        fitImage();
    }

    /**
     * The picture inside the clip frame, or null when no picture is loaded.
     */
    public Bitmap clip() {
        if (mBitmap == null || mClipRect.isEmpty()) return null;
        // Sizes truncate to whole pixels; the output covers the whole square of the frame.
        Bitmap out = Bitmap.createBitmap((int) mClipRect.width(), (int) mClipRect.height(), Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(out);
        // Shifting by the frame's top-left puts that corner at 0,0, so drawing with the on-screen
        // matrix keeps exactly the frame area.
        canvas.translate(-mClipRect.left, -mClipRect.top);
        canvas.drawBitmap(mBitmap, mMatrix, mPaint);
        return out;
    }

    private Bitmap decode(Uri uri, BitmapFactory.Options options) throws IOException {
        try (InputStream in = getContext().getContentResolver().openInputStream(uri)) {
            return BitmapFactory.decodeStream(in, null, options);
        }
    }

    private void fitImage() {
        if (mBitmap == null || mClipRect.isEmpty()) return;
        // The larger ratio makes the picture cover the whole frame: a 900x900 frame and a
        // 3000x2000 bitmap give max(0.3, 0.45)=0.45, a 1350x900 picture.
        float scale = Math.max(mClipRect.width() / mBitmap.getWidth(), mClipRect.height() / mBitmap.getHeight());
        mMatrix.setScale(scale, scale);
        // Centers the scaled picture on the frame; in that example its left edge goes to centerX -
        // 675.
        mMatrix.postTranslate(mClipRect.centerX() - mBitmap.getWidth() * scale / 2,
                mClipRect.centerY() - mBitmap.getHeight() * scale / 2);
        mImageView.setImageMatrix(mMatrix);
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        // The width less both margins, capped by the height: w=1080, margin 90 and h=1500 give
        // side 900 and the frame (90, 300, 990, 1200).
        float side = Math.min(w - 2 * mHorizontalPadding, h);
        mClipRect.set((w - side) / 2, (h - side) / 2, (w + side) / 2, (h + side) / 2);
        // Every size change resets pan and zoom to the fitted placement.
        fitImage();
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // The detector gets every event, including those the drag code ignores, so it can follow
        // the pointers of a pinch.
        mScaleDetector.onTouchEvent(event);
        // A move with one finger drags the picture; a change in the number of fingers only
        // resets the reference point, so the picture does not jump.
        int count = event.getPointerCount();
        if (event.getActionMasked() == MotionEvent.ACTION_MOVE && count == 1 && mLastPointerCount == 1) {
            mMatrix.postTranslate(event.getX() - mLastX, event.getY() - mLastY);
            mImageView.setImageMatrix(mMatrix);
        }
        // A lift event still lists the lifting finger; when that is index 0, the finger at index 1
        // becomes the reference. Two fingers, the first lifts: reference from the second, last
        // count 1, so the next one-finger move drags from where it is.
        int index = event.getActionMasked() == MotionEvent.ACTION_POINTER_UP && event.getActionIndex() == 0 ? 1 : 0;
        mLastX = event.getX(index);
        mLastY = event.getY(index);
        mLastPointerCount = event.getActionMasked() == MotionEvent.ACTION_POINTER_UP ? count - 1 : count;
        return true;
    }

    @Override
    protected void dispatchDraw(Canvas canvas) {
        super.dispatchDraw(canvas);
        // A dimmed mask with a clear hole where the picture is cut, then the frame line.
        int layer = canvas.saveLayer(0, 0, getWidth(), getHeight(), null);
        canvas.drawColor(Color.parseColor("#99000000"));
        Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
        paint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.CLEAR));
        drawFrame(canvas, paint);
        canvas.restoreToCount(layer);
        paint = new Paint(Paint.ANTI_ALIAS_FLAG);
        paint.setStyle(Paint.Style.STROKE);
        paint.setStrokeWidth(mBorderWidth);
        paint.setColor(Color.WHITE);
        // The border is drawn after the layer is restored, so the clear paint never touches it.
        drawFrame(canvas, paint);
    }

    private void drawFrame(Canvas canvas, Paint paint) {
        if (mClipType == TYPE_CIRCLE) {
            // Radius is half the square's width, so the circle touches all four sides of the
            // frame.
            canvas.drawCircle(mClipRect.centerX(), mClipRect.centerY(), mClipRect.width() / 2, paint);
        } else {
            canvas.drawRect(mClipRect, paint);
        }
    }
}
