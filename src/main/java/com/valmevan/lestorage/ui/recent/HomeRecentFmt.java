/*
 * Shows the home screen's short list of recent entries in a RecyclerView, and reloads it from the
 * device API each time the fragment resumes, but only while a user is logged in. Tapping an entry
 * opens RecentInfoActivity for its rid, and the tools row opens RecentListActivity. An eye toggle
 * hides or shows the list. The isShowRecent flag and the contents of recentList together decide
 * the text and visibility of tv_hide_tip, both when the toggle is pressed and after every reload.
 * newInstance returns the cached fragment whenever that fragment is not currently added.
 */
package com.valmevan.lestorage.ui.recent;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.chad.library.adapter4.BaseQuickAdapter;
import com.valmevan.lestorage.R;
import com.valmevan.lestorage.constant.HttpErrorNo;
import com.valmevan.lestorage.model.LoginManage;
import com.valmevan.lestorage.model.adapter.RecentAdapter;
import com.valmevan.lestorage.model.device.api.DeviceAPI;
import com.valmevan.lestorage.model.device.bean.RecentItem;
import com.valmevan.lestorage.repository.Retrofit.RetrofitManager;
import com.valmevan.lestorage.ui.BaseActivity;
import com.valmevan.lestorage.ui.BaseFragment;
import com.valmevan.lestorage.utils.EmptyUtils;

import io.reactivex.rxjava3.android.schedulers.AndroidSchedulers;
import io.reactivex.rxjava3.schedulers.Schedulers;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

public class HomeRecentFmt extends BaseFragment {
    private final String TAG = "HomeRecentFmt";
    private RecyclerView mRecyclerView;
    private TextView showTipTv;
    private RecentAdapter recentAdapter;

    /**
     * One instance is held statically, so every newInstance call after the first returns that same
     * fragment object, with its list and toggle state, unless a host still holds it (a new main
     * screen built before the old one is destroyed then gets a new one).
     */
    private static HomeRecentFmt instance;

    /**
     * Backing list handed to RecentAdapter; each successful reload clears and refills it in place,
     * so the adapter keeps reading the same object.
     */
    private final ArrayList<RecentItem> recentList = new ArrayList<>();
    private final ArrayList<RecentItem> mSelectedList = new ArrayList<>();
    /**
     * True while the list is visible; it survives reloads, so a hidden list stays hidden after
     * onResume fetches new data.
     */
    private boolean isShowRecent = true;

    public HomeRecentFmt() {
    }

    public static HomeRecentFmt newInstance() {
        // A new fragment is made when none is cached or the cached one is attached to a host,
        // because one fragment object cannot be added to two places at once.
        if (instance == null || instance.isAdded()) {
            instance = new HomeRecentFmt();
        }
        return instance;
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // The host must be a BaseActivity, or this cast throws ClassCastException; mActivity is
        // the context used for intents, the layout manager and the adapter.
        mActivity = (BaseActivity) context;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fmt_home_recent, container, false);
        // initView must run first: initAdapter sets the adapter on mRecyclerView, which initView
        // assigns.
        initView(view);
        initAdapter();
        return view;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public void onResume() {
        super.onResume();
        // Reloads on every resume, so coming back from the detail or full-list screen shows fresh
        // entries.
        getRecentList();
    }

    private void initView(View view) {
        mRecyclerView = $(view, R.id.recycler_view);
        mRecyclerView.setLayoutManager(new LinearLayoutManager(mActivity));

        LinearLayout layoutTools = $(view, R.id.layout_tools_all);
        layoutTools.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(mActivity, RecentListActivity.class);
                startActivity(intent);
            }
        });

        showTipTv = $(view, R.id.tv_hide_tip);
        ImageView showRecentIv = $(view, R.id.iv_show_recent);
        showRecentIv.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Hiding always shows the hide tip; showing again picks the empty tip when
                // recentList has no entries, and otherwise removes the tip.
                if (isShowRecent) {
                    isShowRecent = false;
                    mRecyclerView.setVisibility(View.GONE);
                    showTipTv.setVisibility(View.VISIBLE);
                    showTipTv.setText(R.string.recent_home_hide_tip);
                    showRecentIv.setImageResource(R.drawable.icon_mm_hide);
                } else {
                    isShowRecent = true;
                    mRecyclerView.setVisibility(View.VISIBLE);
                    showRecentIv.setImageResource(R.drawable.icon_mm_show);
                    if (EmptyUtils.isEmpty(recentList)) {
                        showTipTv.setText(R.string.recent_home_empty_tip);
                        showTipTv.setVisibility(View.VISIBLE);
                    } else {
                        showTipTv.setVisibility(View.GONE);
                    }
                }
            }
        });
    }

    private void initAdapter(){
        recentAdapter = new RecentAdapter(mActivity, recentList, mSelectedList, true);
        recentAdapter.setOnItemClickListener(new BaseQuickAdapter.OnItemClickListener<RecentItem>() {
            @Override
            public void onClick(BaseQuickAdapter<RecentItem, ?> adapter, View view, int position) {
                RecentItem recentInfo = recentAdapter.getItem(position);
                Intent intent = new Intent(mActivity, RecentInfoActivity.class);
                // The title is read from the tv_header view inside the tapped row, so it matches
                // what that row currently displays.
                intent.putExtra("title", ((TextView)$(view, R.id.tv_header)).getText());
                intent.putExtra("rid", recentInfo.getRid());
                // Entries whose type is "pic", in any letter case, open the detail screen in grid
                // mode; all others open it as a list.
                intent.putExtra("isGridView", recentInfo.getType().equalsIgnoreCase("pic"));
                startActivity(intent);
            }
        });
        mRecyclerView.setAdapter(recentAdapter);
    }

    private void getRecentList() {
        // Without a login nothing is requested, and recentList keeps whatever it held before.
        if(!LoginManage.getInstance().isLogin()) {
            return;
        }

        Map<String,Object> map = new HashMap<>();
        map.put("offset", 0);
        map.put("count", 5);
        map.put("fcount", 6);
        DeviceAPI deviceAPI = RetrofitManager.getDeviceRetrofit(DeviceAPI.class);
        // subscribeOn runs the request on the IO scheduler whatever its place in the chain, while
        // observeOn delivers the result on the main thread, where the views are changed.
        compositeDisposable.add(deviceAPI.getRecentList(map)
                .observeOn(AndroidSchedulers.mainThread())
                .subscribeOn(Schedulers.io())
                .subscribe(response -> {
                    if(response.getCode() == 0) {
                        recentList.clear();
                        recentList.addAll(response.getData().getList());
                        recentAdapter.notifyDataSetChanged();
                        // Text and visibility are set in two steps. Empty list while shown: empty
                        // tip, visible. Non-empty list while shown: hide tip, but gone. Hidden
                        // list: hide tip, visible.
                        if (EmptyUtils.isEmpty(recentList) && isShowRecent) {
                            showTipTv.setText(R.string.recent_home_empty_tip);
                        }
                        else {
                            showTipTv.setText(R.string.recent_home_hide_tip);
                        }

                        if (isShowRecent) {
                            if(EmptyUtils.isEmpty(recentList)) {
                                showTipTv.setVisibility(View.VISIBLE);
                            }
                            else {
                                showTipTv.setVisibility(View.GONE);
                            }
                        }
                        else {
                            showTipTv.setVisibility(View.VISIBLE);
                        }
                    }
                    else {
                        // Non-zero codes are only logged; the list and the tip stay as they were.
                        String errorMsg = HttpErrorNo.getErrorMsg(response.getCode(), response.getMsg());
                        Log.e(TAG, errorMsg);
                    }
                }, e -> {
                    String errorMsg = HttpErrorNo.getErrorMsg(e);
                    Log.e(TAG, errorMsg);
                }));
    }
}
