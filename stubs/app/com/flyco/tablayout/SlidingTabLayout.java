// Stand-in for SlidingTabLayout of FlycoTabLayout (com.flyco.tablayout): a row of titles bound to a ViewPager2,
// with a bar under the selected one; a tap turns the page, a page change moves the selection.
package com.flyco.tablayout;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.View;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.viewpager2.adapter.FragmentStateAdapter;
import androidx.viewpager2.widget.ViewPager2;

import java.util.ArrayList;

public class SlidingTabLayout extends TabStrip {
    private final Paint indicator = new Paint();
    private ViewPager2 viewPager;

    public SlidingTabLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
        indicator.setColor(COLOR_SELECTED);
    }

    /** Takes the titles from the pager's InnerFragmentStateAdapter. */
    public void setViewPager(ViewPager2 viewPager) {
        setViewPager(viewPager, ((InnerFragmentStateAdapter) viewPager.getAdapter()).titles);
    }

    /**
     * This does not check that titles is non-empty and as long as the page count; FlycoTabLayout
     * throws IllegalStateException in those cases.
     */
    public void setViewPager(ViewPager2 viewPager, String[] titles) {
        this.viewPager = viewPager;
        removeAllViews();
        for (String title : titles) {
            TextView tab = new TextView(getContext());
            tab.setText(title);
            tab.setTextSize(15);
            tab.setGravity(Gravity.CENTER);
            addTab(tab);
        }
        setCurrentTab(viewPager.getCurrentItem());
        // Only page selections are followed, so the bar jumps from tab to tab; FlycoTabLayout also
        // follows scroll offsets and slides it.
        viewPager.registerOnPageChangeCallback(new ViewPager2.OnPageChangeCallback() {
            @Override
            public void onPageSelected(int position) {
                setCurrentTab(position);
            }
        });
    }

    @Override
    void onTabClicked(int index) {
        viewPager.setCurrentItem(index);
    }

    @Override
    void updateTab(int index, View tab, boolean selected) {
        ((TextView) tab).setTextColor(selected ? COLOR_SELECTED : COLOR_NORMAL);
    }

    @Override
    protected void dispatchDraw(Canvas canvas) {
        super.dispatchDraw(canvas);
        View tab = getChildAt(getCurrentTab());
        if (tab != null) {
            float inset = tab.getWidth() / 4f;
            canvas.drawRect(tab.getLeft() + inset, getHeight() - dp(3), tab.getRight() - inset, getHeight(), indicator);
        }
    }

    /** Pages of fixed fragments with the titles setViewPager(ViewPager2) shows. */
    public static class InnerFragmentStateAdapter extends FragmentStateAdapter {
        private final ArrayList<Fragment> fragments;
        final String[] titles;

        public InnerFragmentStateAdapter(FragmentActivity activity, ArrayList<Fragment> fragments, String[] titles) {
            super(activity);
            this.fragments = fragments;
            this.titles = titles;
        }

        @NonNull
        @Override
        public Fragment createFragment(int position) {
            return fragments.get(position);
        }

        @Override
        public int getItemCount() {
            return fragments.size();
        }
    }
}
