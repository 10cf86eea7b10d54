// Stand-in for ViewfinderView (com.king.view.viewfinderview), which zxing-lite's scan layout inflates: dims
// the camera preview around a square scan frame and sweeps a laser line through the frame.
package com.king.view.viewfinderview;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.util.AttributeSet;
import android.view.View;

public class ViewfinderView extends View {
    private static final int MASK_COLOR = 0x99000000;
    private static final int FRAME_COLOR = 0xFF1FB3E2;
    /** The scan frame, in view coordinates. */
    protected final Rect frame = new Rect();
    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private int laserY;

    public ViewfinderView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        // Frame size, colors and laser are fixed here, for example a 1080 by 1920 view gets a 675
        // px square; this stub ignores the XML attributes that the library's ViewfinderView reads.
        int size = Math.min(w, h) * 5 / 8;
        frame.set((w - size) / 2, (h - size) / 2, (w + size) / 2, (h + size) / 2);
        laserY = frame.top;
    }

    @Override
    protected void onDraw(Canvas canvas) {
        int w = getWidth();
        int h = getHeight();
        paint.setStyle(Paint.Style.FILL);
        paint.setColor(MASK_COLOR);
        canvas.drawRect(0, 0, w, frame.top, paint);
        canvas.drawRect(0, frame.top, frame.left, frame.bottom, paint);
        canvas.drawRect(frame.right, frame.top, w, frame.bottom, paint);
        canvas.drawRect(0, frame.bottom, w, h, paint);
        paint.setColor(FRAME_COLOR);
        canvas.drawRect(frame.left + 8, laserY, frame.right - 8, laserY + 4, paint);
        paint.setStyle(Paint.Style.STROKE);
        paint.setStrokeWidth(4);
        canvas.drawRect(frame, paint);
        laserY = laserY + 8 > frame.bottom - 4 ? frame.top : laserY + 8;
        postInvalidateDelayed(20, frame.left, frame.top, frame.right, frame.bottom);
    }
}
