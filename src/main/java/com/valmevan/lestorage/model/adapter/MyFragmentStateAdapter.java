package com.valmevan.lestorage.model.adapter;

import androidx.annotation.NonNull;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.viewpager2.adapter.FragmentStateAdapter;

import java.util.ArrayList;

/**
 * One page per fragment in the caller's list; the list size sets the page count.
 */
public class MyFragmentStateAdapter extends FragmentStateAdapter {

    private ArrayList<Fragment> mTabFragments = new ArrayList<>();

    public MyFragmentStateAdapter(@NonNull FragmentActivity fragmentActivity, ArrayList<Fragment> mTabFragments) {
        super(fragmentActivity);
        this.mTabFragments = mTabFragments;
    }

    @NonNull
    @Override
    public Fragment createFragment(int position) {
        // Returns the same supplied instance on every call for a position.
        return mTabFragments.get(position);
    }

    @Override
    public int getItemCount() {
        return mTabFragments.size();
    }
}
