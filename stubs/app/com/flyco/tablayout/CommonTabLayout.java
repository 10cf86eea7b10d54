// Stand-in for CommonTabLayout of FlycoTabLayout (com.flyco.tablayout): a row of icon-and-title tabs; the
// selected one shows its selected icon; fragments, when given, are switched in the container view.
package com.flyco.tablayout;

import android.content.Context;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;

import com.flyco.tablayout.listener.CustomTabEntity;

import java.util.ArrayList;

public class CommonTabLayout extends TabStrip {
    private ArrayList<CustomTabEntity> tabs = new ArrayList<>();
    private FragmentActivity activity;
    private int containerViewId;
    private ArrayList<Fragment> fragments = new ArrayList<>();

    public CommonTabLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setTabData(ArrayList<CustomTabEntity> tabs, FragmentActivity activity, int containerViewId,
                           ArrayList<Fragment> fragments) {
        this.tabs = tabs;
        this.activity = activity;
        this.containerViewId = containerViewId;
        this.fragments = fragments;
        removeAllViews();
        for (CustomTabEntity entity : tabs) {
            LinearLayout tab = new LinearLayout(getContext());
            tab.setOrientation(VERTICAL);
            tab.setGravity(Gravity.CENTER);
            tab.addView(new ImageView(getContext()), new LayoutParams(dp(24), dp(24)));
            TextView title = new TextView(getContext());
            title.setText(entity.getTabTitle());
            title.setTextSize(11);
            tab.addView(title);
            addTab(tab);
        }
        setCurrentTab(0);
        onTabClicked(0);
    }

    /**
     * Fragments change only here, on a tap or from setTabData, and by replace; in FlycoTabLayout
     * setCurrentTab switches them too, showing and hiding fragments it has added once.
     */
    @Override
    void onTabClicked(int index) {
        if (index < fragments.size()) {
            activity.getSupportFragmentManager().beginTransaction()
                    .replace(containerViewId, fragments.get(index)).commit();
        }
    }

    @Override
    void updateTab(int index, View tab, boolean selected) {
        CustomTabEntity entity = tabs.get(index);
        LinearLayout group = (LinearLayout) tab;
        ((ImageView) group.getChildAt(0)).setImageResource(
                selected ? entity.getTabSelectedIcon() : entity.getTabUnselectedIcon());
        ((TextView) group.getChildAt(1)).setTextColor(selected ? COLOR_SELECTED : COLOR_NORMAL);
    }
}
