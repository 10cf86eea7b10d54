/*
 * Lists the people found in the device's smart album as a four-column grid with names, and opens a
 * person's image screen on tap. The list is fetched in one request on every resume and on
 * pull-to-refresh, replacing what was shown.
 */
package com.valmevan.lestorage.ui.file.pic;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;

import com.chad.library.adapter4.BaseQuickAdapter;
import com.chad.library.adapter4.layoutmanager.QuickGridLayoutManager;
import com.valmevan.lestorage.R;
import com.valmevan.lestorage.constant.HttpErrorNo;
import com.valmevan.lestorage.model.adapter.SmartPersonAdapter;
import com.valmevan.lestorage.model.device.api.DeviceAPI;
import com.valmevan.lestorage.model.device.bean.SmartPersonalBean;
import com.valmevan.lestorage.repository.Retrofit.RetrofitManager;
import com.valmevan.lestorage.ui.BaseActivity;
import com.valmevan.lestorage.utils.ClickUtils;
import com.valmevan.lestorage.utils.EmptyUtils;
import com.valmevan.lestorage.utils.ScreenUtils;
import com.valmevan.lestorage.widget.SpacesItemDecoration;
import com.valmevan.lestorage.widget.toast.ToastHelper;
import com.scwang.smart.refresh.layout.api.RefreshLayout;

import io.reactivex.rxjava3.android.schedulers.AndroidSchedulers;
import io.reactivex.rxjava3.schedulers.Schedulers;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

public class SmartAllPersonActivity extends BaseActivity {

    private SmartPersonAdapter smartPersonAdapter;
    /**
     * The adapter holds this same list, so it is cleared and refilled in place.
     */
    private ArrayList<SmartPersonalBean> mSmartPersonalList = new ArrayList<>();
    private RefreshLayout refreshLayout;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_common_title_list);
        initView();
    }

    @Override
    protected void onResume() {
        super.onResume();
        getPersonalList();
    }

    private void initView() {
        mTitleLayout = $(R.id.layout_title);
        mTitleLayout.setTitle(R.string.smart_person);
        mTitleLayout.setOnClickBack(this);

        // 下拉刷新布局
        refreshLayout = $(R.id.refresh_layout);
        refreshLayout.setOnRefreshListener(refreshLayout -> {
            getPersonalList();
        });
        // Load-more is off since getPersonalList always asks from offset 0 and replaces the list.
        refreshLayout.setEnableLoadMore(false);

        mRecyclerView = $(R.id.recycler_view);
        mRecyclerView.addItemDecoration(new SpacesItemDecoration(ScreenUtils.dpToPx(8),ScreenUtils.dpToPx(0)));
        QuickGridLayoutManager layoutManager = new QuickGridLayoutManager(this, 4);
        mRecyclerView.setLayoutManager(layoutManager); // 布局管理器
        smartPersonAdapter = new SmartPersonAdapter(this, mSmartPersonalList);
        smartPersonAdapter.setNameViweEnable(true);
        smartPersonAdapter.setDetail(true);
        mRecyclerView.setAdapter(smartPersonAdapter);
        smartPersonAdapter.setOnItemClickListener(new BaseQuickAdapter.OnItemClickListener() {
            @Override
            public void onClick(BaseQuickAdapter adapter, View view, int position) {
                if (ClickUtils.isNormalClick()) {
                    // The tapped person's cid, name and avatar are passed as extras for the detail
                    // screen.
                    String cid = mSmartPersonalList.get(position).getItemCid();
                    String avatar = mSmartPersonalList.get(position).getItemAvatar();
                    String name = mSmartPersonalList.get(position).getItemName();
                    Intent intent = new Intent(SmartAllPersonActivity.this, SmartPersonDetailActivity.class);
                    intent.putExtra("cid", cid);
                    intent.putExtra("name", name);
                    intent.putExtra("avatar", avatar);
                    startActivity(intent);
                }
            }
        });
    }

    private void getPersonalList() {
        Map<String, Object> paramMap = new HashMap<>();
        // Only the first 1000 entries from offset 0 are requested, and no later page is ever
        // fetched.
        paramMap.put("offset", 0);
        paramMap.put("count", 1000);

        DeviceAPI deviceAPI = RetrofitManager.getDeviceRetrofit(DeviceAPI.class);
        compositeDisposable.add(deviceAPI.getSmartAlbumPersonList(paramMap).subscribeOn(Schedulers.io()).observeOn(AndroidSchedulers.mainThread()).doFinally(() -> {
            if (!isFinishing()) {
                // The adapter is refreshed here, so it redraws after success, error or disposal
                // unless the activity is finishing.
                refreshLayout.finishRefresh();
                smartPersonAdapter.notifyDataSetChanged();
            }
        }).subscribe(response -> {
            if (response.getCode() == 0) {
                // On success the old list is dropped even when the new list is empty, which leaves
                // the grid empty. An error code keeps the previous list.
                mSmartPersonalList.clear();
                if (!EmptyUtils.isEmpty(response.getData().getList())) {
                    mSmartPersonalList.addAll(response.getData().getList());
                }
            } else {
                ToastHelper.showToast(HttpErrorNo.getErrorMsg(response.getCode(), response.getMsg()));
            }
        }, throwable -> {
            ToastHelper.showToast(HttpErrorNo.getErrorMsg(throwable));
        }));

    }

}
