// Part of the stand-in for FlycoTabLayout (com.flyco.tablayout): the row of equal-width tabs that
// SlidingTabLayout and CommonTabLayout share; a tap selects the tab and tells the listener.
package com.flyco.tablayout;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.LinearLayout;

import com.flyco.tablayout.listener.OnTabSelectListener;

abstract class TabStrip extends LinearLayout {
    /**
     * The colors are fixed; this stub ignores the tl_textSelectColor and tl_textUnselectColor
     * attributes that FlycoTabLayout reads.
     */
    static final int COLOR_SELECTED = 0xFF2F6FE4;
    static final int COLOR_NORMAL = 0xFF777777;
    private OnTabSelectListener listener;
    private int current;

    TabStrip(Context context, AttributeSet attrs) {
        super(context, attrs);
        setOrientation(HORIZONTAL);
    }

    void addTab(View tab) {
        final int index = getChildCount();
        addView(tab, new LayoutParams(0, LayoutParams.MATCH_PARENT, 1));
        updateTab(index, tab, index == current);
        tab.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                if (index == current) {
                    if (listener != null) {
                        listener.onTabReselect(index);
                    }
                    return;
                }
                setCurrentTab(index);
                onTabClicked(index);
                if (listener != null) {
                    listener.onTabSelect(index);
                }
            }
        });
    }

    public void setCurrentTab(int index) {
        current = index;
        for (int i = 0; i < getChildCount(); i++) {
            updateTab(i, getChildAt(i), i == index);
        }
        invalidate();
    }

    public int getCurrentTab() {
        return current;
    }

    public void setOnTabSelectListener(OnTabSelectListener listener) {
        this.listener = listener;
    }

    int dp(float value) {
        return (int) (value * getResources().getDisplayMetrics().density);
    }

    abstract void onTabClicked(int index);

    abstract void updateTab(int index, View tab, boolean selected);
}
