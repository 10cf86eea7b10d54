/*
 * Hosts the top screen of the picture section: a title bar with a two-way switch, and a ViewPager2
 * holding a private timeline page and a smart page. onCreateView inflates the layout and keeps it
 * in a field, then onViewCreated builds the title bar and pager from that stored view. The title
 * switch is the only way to change pages, since swipe input is turned off. The search icon opens
 * search in a folder chosen from the user settings, and the layout's tab strip is hidden.
 */
package com.valmevan.lestorage.ui.file.pic;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.fragment.app.Fragment;
import androidx.viewpager2.adapter.FragmentStateAdapter;
import androidx.viewpager2.widget.ViewPager2;

import com.flyco.tablayout.SlidingTabLayout;
import com.valmevan.lestorage.R;
import com.valmevan.lestorage.model.LoginManage;
import com.valmevan.lestorage.model.adapter.MyFragmentStateAdapter;
import com.valmevan.lestorage.model.device.bean.OneOSFileType;
import com.valmevan.lestorage.repository.database.bean.UserSettings;
import com.valmevan.lestorage.ui.BaseActivity;
import com.valmevan.lestorage.ui.BaseFragment;
import com.valmevan.lestorage.widget.TitleLayout;

import java.util.ArrayList;

public class PicMainContentFragment extends BaseFragment {
    /**
     * Root view kept from onCreateView; the lookups in initOneView search inside it.
     */
    private View view;
    private ViewPager2 viewPager;
    private SlidingTabLayout tabLayout;
    /**
     * Pages handed to the adapter in order: index 0 is the timeline and index 1 the smart page.
     * The list belongs to the fragment instance, not to its view.
     */
    private ArrayList<Fragment> fragmentList = new ArrayList<>();

    /**
     * The arguments are an empty bundle.
     */
    public static PicMainContentFragment newInstance() {
        PicMainContentFragment fragment = new PicMainContentFragment();
        Bundle bundle = new Bundle();
        fragment.setArguments(bundle);
        return fragment;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        view = inflater.inflate(R.layout.fragment_pic_main_content, container, false);
        // The host must be a BaseActivity; any other host makes this cast throw
        // ClassCastException.
        mActivity = (BaseActivity) getActivity();
        return view;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // Setup waits until here because every view lookup goes through the stored root view.
        initOneView();
    }

    // Tab layout with timeline, smart and settings pages
    private void initView() {
        mTitleLayout = $(view, R.id.layout_title);
        mActivity.mTitleLayout = mTitleLayout;
        mTitleLayout.setOnClickBack(mActivity);
        mTitleLayout.setImgBackVisibility(View.GONE);
        mTitleLayout.setSearchImgVisibility(View.VISIBLE);
        mTitleLayout.setSearchImgClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                mActivity.gotoSearchActivity("public/");
            }
        });
        mTitleLayout.setTitle(R.string.main_tab_pic);
        fragmentList.add(PicFragment.newInstance("public/", OneOSFileType.PUBLIC));
        fragmentList.add(SmartFragment.newInstance());
        fragmentList.add(PicSettingFragment.newInstance());
        viewPager = view.findViewById(R.id.view_pager);
        viewPager.setUserInputEnabled(false);
        FragmentStateAdapter adapter = new MyFragmentStateAdapter(requireActivity(), fragmentList);
        viewPager.setAdapter(adapter);

        tabLayout = view.findViewById(R.id.tab_layout);
        String[] tabs = new String[]{
                getString(R.string.pic_timeline),
                getString(R.string.pic_smart),
                getString(R.string.settings)};
        tabLayout.setViewPager(viewPager, tabs);
    }

    private void initOneView() {
        tabLayout = view.findViewById(R.id.tab_layout);
        tabLayout.setVisibility(View.GONE);
        mTitleLayout = $(view, R.id.layout_title);
        // The host activity's mTitleLayout is pointed at this fragment's title bar, so activity
        // code using that field acts on this bar.
        mActivity.mTitleLayout = mTitleLayout;
        mTitleLayout.setOnClickBack(mActivity);
        mTitleLayout.setImgBackVisibility(View.GONE);
        mTitleLayout.setSearchImgVisibility(View.VISIBLE);
        mTitleLayout.setSearchImgClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The timeline shows share/ for area 2 and public/ otherwise (PicFragment.iniConfigs).
                UserSettings settings = LoginManage.getInstance().getUserSettings();
                mActivity.gotoSearchActivity(settings != null && settings.getPicArea() == 2 ? "share/" : "public/");
            }
        });

        // Switch labels are in page order: the unchecked side shows the timeline and the checked
        // side the smart page.
        mTitleLayout.showSwitchTitle(
                getString(R.string.pic_timeline),
                getString(R.string.pic_smart));

        mTitleLayout.setOnSwitchListener(new TitleLayout.OnSwitchListener() {
            @Override
            public void onSwitch(boolean isChecked) {
                // isChecked true selects page 1 (smart) and false selects page 0 (timeline).
                viewPager.setCurrentItem(isChecked ? 1 : 0);
            }
        });

        // Cleared first because the list field outlives the view; if the view were recreated, two
        // more pages would otherwise be added after the old ones.
        fragmentList.clear();
        // The timeline opens at root path "/" with the PRIVATE file type.
        fragmentList.add(PicFragment.newInstance("/", OneOSFileType.PRIVATE));
        fragmentList.add(SmartFragment.newInstance());
        viewPager = view.findViewById(R.id.view_pager);
        // With swiping off, the user cannot drag the pager away from the page the title switch
        // selected.
        viewPager.setUserInputEnabled(false);
        FragmentStateAdapter adapter = new MyFragmentStateAdapter(mActivity, fragmentList);
        viewPager.setAdapter(adapter);
    }
}
