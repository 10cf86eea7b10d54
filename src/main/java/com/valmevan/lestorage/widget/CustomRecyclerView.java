/*
 * A RecyclerView that settles touch conflicts with a scrolling parent by deciding, for each
 * gesture, which of the two handles the drag. On the first touch it stops the parent from
 * intercepting. On each move it picks the dominant axis and lets the parent take over only when
 * this list can no longer scroll that way. Lifting or cancelling the gesture gives control back to
 * the parent.
 */
package com.valmevan.lestorage.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;

import androidx.recyclerview.widget.RecyclerView;

public class CustomRecyclerView extends RecyclerView {

    private int startX;
    private int startY;

    public CustomRecyclerView(Context context) {
        super(context);
    }

    public CustomRecyclerView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public CustomRecyclerView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    @Override
    public boolean dispatchTouchEvent(MotionEvent ev) {
        switch (ev.getAction()) {
            case MotionEvent.ACTION_DOWN:
                startX = (int) ev.getX();
                startY = (int) ev.getY();

                getParent().requestDisallowInterceptTouchEvent(true);
                break;
            case MotionEvent.ACTION_MOVE:
                int endX = (int) ev.getX();
                int endY = (int) ev.getY();

                // Example: a move from (300, 500) to (200, 520) has dx 100 and dy 20, so it counts
                // as horizontal. Then startX - endX = 100 asks whether the list can still scroll
                // toward its right end, and if it cannot, the parent may intercept.
                if (Math.abs(endX - startX) > Math.abs(endY - startY)) {
                    //水平滑动
                    getParent().requestDisallowInterceptTouchEvent(canScrollHorizontally(startX - endX));
                } else {
                    //垂直滑动
                    getParent().requestDisallowInterceptTouchEvent(canScrollVertically(startY - endY));
                }
                break;
            case MotionEvent.ACTION_CANCEL:
                getParent().requestDisallowInterceptTouchEvent(false);
                break;
            case MotionEvent.ACTION_UP:
                getParent().requestDisallowInterceptTouchEvent(false);
                break;
        }
        // Every event still goes through the normal RecyclerView dispatch, and the switch only
        // changes the parent's interception flag.
        return super.dispatchTouchEvent(ev);
    }
}
