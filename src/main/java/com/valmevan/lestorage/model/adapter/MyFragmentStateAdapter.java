/*
 * Feeds a fixed list of tab fragments to a ViewPager2, with one page per list entry.
 * createFragment hands out each listed fragment once. If the same position is requested again, it
 * builds a new instance of that fragment's class. mHandedOut records which listed instances have
 * already been given out.
 */
package com.valmevan.lestorage.model.adapter;

import androidx.annotation.NonNull;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.viewpager2.adapter.FragmentStateAdapter;

import android.os.Bundle;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.Set;

public class MyFragmentStateAdapter extends FragmentStateAdapter {

    private ArrayList<Fragment> mTabFragments = new ArrayList<>();

    /**
     * Fragment's equals and hashCode are identity-based, so this set tracks instances, not
     * classes.
     */
    private final Set<Fragment> mHandedOut = new HashSet<>();

    public MyFragmentStateAdapter(@NonNull FragmentActivity fragmentActivity, ArrayList<Fragment> mTabFragments) {
        super(fragmentActivity);
        this.mTabFragments = mTabFragments;
    }

    @NonNull
    @Override
    public Fragment createFragment(int position) {
        // Returns the supplied instance the first time, then a fresh instance of the same class.
        Fragment fragment = mTabFragments.get(position);
        // add returns false when the instance is already in the set, and only that case builds a
        // new instance.
        if (!mHandedOut.add(fragment)) {
            fragment = newInstanceOf(fragment);
        }
        return fragment;
    }

    /**
     * Needs a public no-argument constructor; if it is missing or throws, the cause is wrapped in
     * an IllegalStateException. The arguments are copied into a new Bundle, which copies the
     * mappings shallowly, so the values inside are still shared.
     */
    private static Fragment newInstanceOf(Fragment source) {
        try {
            Fragment copy = source.getClass().getConstructor().newInstance();
            if (source.getArguments() != null) {
                copy.setArguments(new Bundle(source.getArguments()));
            }
            return copy;
        } catch (Exception e) {
            throw new IllegalStateException("Unable to instantiate " + source.getClass().getName(), e);
        }
    }

    @Override
    public int getItemCount() {
        // Counts the caller's list as it is now, so changes the caller makes to that list change
        // the page count.
        return mTabFragments.size();
    }
}
