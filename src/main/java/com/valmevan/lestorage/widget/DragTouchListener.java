package com.valmevan.lestorage.widget;

import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

/**
 * Drag-select over a RecyclerView grid. A drag starts on a long press (or at the position given to
 * setStartSelectPosition during the touch) and, while the finger moves, reports each range of
 * items whose state changes, so the listener can toggle them.
 */
public class DragTouchListener implements RecyclerView.OnItemTouchListener {

    public interface onSelectListener {
        void onSelectChange(int start, int end);
    }

    private onSelectListener mListener;
    private GestureDetector mDetector;
    private RecyclerView mRecyclerView;
    private boolean mDragging;
    private int mStart = RecyclerView.NO_POSITION;
    private int mLast = RecyclerView.NO_POSITION;

    public void setSelectListener(onSelectListener listener) {
        this.mListener = listener;
    }

    /**
     * The item the drag starts from; it is already selected by the caller, so it is not reported.
     */
    public void setStartSelectPosition(int position) {
        mStart = position;
        mLast = position;
        mDragging = position != RecyclerView.NO_POSITION;
    }

    @Override
    public boolean onInterceptTouchEvent(@NonNull RecyclerView rv, @NonNull MotionEvent e) {
        if (mDetector == null || mRecyclerView != rv) {
            mRecyclerView = rv;
            mDetector = new GestureDetector(rv.getContext(), new GestureDetector.SimpleOnGestureListener() {
                @Override
                public void onLongPress(MotionEvent e) {
                    if (!mDragging) {
                        setStartSelectPosition(positionAt(e));
                    }
                }
            });
        }
        mDetector.onTouchEvent(e);
        if (e.getActionMasked() == MotionEvent.ACTION_DOWN) {
            mDragging = false;
        }
        return mDragging && e.getActionMasked() == MotionEvent.ACTION_MOVE;
    }

    @Override
    public void onTouchEvent(@NonNull RecyclerView rv, @NonNull MotionEvent e) {
        switch (e.getActionMasked()) {
            case MotionEvent.ACTION_MOVE:
                int position = positionAt(e);
                if (position == RecyclerView.NO_POSITION || position == mLast) {
                    return;
                }
                // Only the items whose state changes are reported: those the finger newly covers
                // and those it has left, counted from the start item (never reported itself).
                if (mLast > mStart && position > mStart) {
                    report(Math.min(mLast, position) + 1, Math.max(mLast, position));
                } else if (mLast < mStart && position < mStart) {
                    report(Math.min(mLast, position), Math.max(mLast, position) - 1);
                } else {
                    reportFromStart(mLast);
                    reportFromStart(position);
                }
                mLast = position;
                break;
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                mDragging = false;
                break;
        }
    }

    @Override
    public void onRequestDisallowInterceptTouchEvent(boolean disallowIntercept) {
    }

    private void reportFromStart(int position) {
        if (position > mStart) {
            report(mStart + 1, position);
        } else if (position < mStart) {
            report(position, mStart - 1);
        }
    }

    private void report(int start, int end) {
        if (mListener != null && start <= end) {
            mListener.onSelectChange(start, end);
        }
    }

    private int positionAt(MotionEvent e) {
        View child = mRecyclerView.findChildViewUnder(e.getX(), e.getY());
        return child == null ? RecyclerView.NO_POSITION : mRecyclerView.getChildAdapterPosition(child);
    }
}
