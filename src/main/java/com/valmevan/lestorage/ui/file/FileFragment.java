/*
 * Hosts the file section's title bar and a two-page pager, with page 0 listing "public/" and page
 * 1 listing "share/". The title bar's switch, search and transfer buttons drive the pager and the
 * host activity. It also hands the title bar to the activity so that activity can reach it.
 */
package com.valmevan.lestorage.ui.file;

import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.fragment.app.Fragment;
import androidx.viewpager2.widget.ViewPager2;

import com.valmevan.lestorage.R;
import com.valmevan.lestorage.model.adapter.MyFragmentStateAdapter;
import com.valmevan.lestorage.model.device.bean.OneOSFileType;
import com.valmevan.lestorage.ui.BaseFragment;
import com.valmevan.lestorage.ui.pssd.MainActivity;
import com.valmevan.lestorage.widget.TitleLayout;

import java.util.ArrayList;

public class FileFragment extends BaseFragment {
    private static final String TAG = "FileFragment";

    private View view;
    private TitleLayout mTitleLayout;

    private ViewPager2 viewPager;
    /**
     * Page fragments in pager order. The search and switch listeners depend on index 0 being
     * "public/" and index 1 being "share/".
     */
    private ArrayList<Fragment> fragmentList = new ArrayList<>();

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        view = inflater.inflate(R.layout.fragment_file, container, false);
        mActivity = (MainActivity) getActivity();
        initView();
        return view;
    }


    @Override
    public void onResume() {
        super.onResume();
    }

    @Override
    public void onPause() {
        super.onPause();
        Log.d(TAG, "onPause: 1");
        // Forwards the pause by hand, and only to the child pages that are visible at that moment.
        for (Fragment fragment : fragmentList) {
            if (fragment.isVisible()) {
                fragment.onPause();
            }
        }
    }


    private void initView() {
        mTitleLayout = $(view, R.id.layout_title);
        // Stores this title bar on the activity, so the activity can use the bar that belongs to
        // this fragment.
        mActivity.mTitleLayout = mTitleLayout;
        mTitleLayout.setImgBackVisibility(View.GONE);
        mTitleLayout.setNavBackground(getResources().getColor(R.color.bg_gray));

        mTitleLayout.setTransImgVisibility(View.VISIBLE);
        mTitleLayout.setTransImgClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                mActivity.gotoTransActivity(false);
            }
        });

        mTitleLayout.setSearchImgVisibility(View.VISIBLE);
        mTitleLayout.setSearchImgClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Searches the shown page's area: page 0 searches "public/" and any other page
                // searches "share/".
                mActivity.gotoSearchActivity(viewPager.getCurrentItem() == 0 ? "public/" : "share/");
            }
        });


        mTitleLayout.showSwitchTitle(getString(R.string.main_tab_file), getString(R.string.file_area_share));
        mTitleLayout.setOnSwitchListener(new TitleLayout.OnSwitchListener() {
            @Override
            public void onSwitch(boolean isOpen) {
                // An open switch shows the share page (1). A closed switch shows the public page
                // (0).
                viewPager.setCurrentItem(isOpen ? 1 : 0);
            }
        });

        // The list is a field and outlives the view, so clearing it stops a second onCreateView
        // from adding four pages.
        fragmentList.clear();
        fragmentList.add(FileListFragment.newInstance("public/", OneOSFileType.PUBLIC, true));
        fragmentList.add(FileListFragment.newInstance("share/", OneOSFileType.SHARE, true));

        viewPager = $(view, R.id.view_pager);
        // Swiping is off, so only the title switch changes the page.
        viewPager.setUserInputEnabled(false);
        viewPager.setAdapter(new MyFragmentStateAdapter(mActivity, fragmentList));
    }
}
