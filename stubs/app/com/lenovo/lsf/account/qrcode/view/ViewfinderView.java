// Part of the stand-in for the sign-in SDK's QR scanner (com.lenovo.lsf.account.qrcode.view): the scan frame
// over the preview, with the points the decoder found so far, or the frame of a decoded code.
package com.lenovo.lsf.account.qrcode.view;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.util.AttributeSet;

import com.google.zxing.ResultPoint;

import java.util.ArrayList;
import java.util.List;

public class ViewfinderView extends com.king.view.viewfinderview.ViewfinderView {
    private static final int MAX_POINTS = 20;
    private final List<ResultPoint> points = new ArrayList<>();
    private final Paint pointPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private Bitmap resultBitmap;

    public ViewfinderView(Context context, AttributeSet attrs) {
        super(context, attrs);
        pointPaint.setColor(0xC0FFB300);
    }

    /** Shows the decoded frame in the scan frame; null goes back to scanning. */
    public void drawResultBitmap(Bitmap bitmap) {
        resultBitmap = bitmap;
        invalidate();
    }

    public void drawViewfinder() {
        drawResultBitmap(null);
    }

    /** Called from the decode thread. */
    public void addPossibleResultPoint(ResultPoint point) {
        synchronized (points) {
            points.add(point);
            if (points.size() > MAX_POINTS) {
                points.remove(0);
            }
        }
        postInvalidate();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        if (resultBitmap != null) {
            canvas.drawBitmap(resultBitmap, null, frame, null);
            return;
        }
        super.onDraw(canvas);
        synchronized (points) {
            for (ResultPoint point : points) {
                canvas.drawCircle(point.getX(), point.getY(), 6, pointPaint);
            }
        }
    }
}
