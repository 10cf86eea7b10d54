/*
 * Lists the places found in the device's smart album as a four-column grid and opens the image
 * grid for a tapped place. The whole list comes from one request, made on every resume and on
 * pull-to-refresh. Because of this, returning from a detail screen reloads it.
 */
package com.valmevan.lestorage.ui.file.pic;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;

import com.chad.library.adapter4.BaseQuickAdapter;
import com.chad.library.adapter4.layoutmanager.QuickGridLayoutManager;
import com.valmevan.lestorage.R;
import com.valmevan.lestorage.constant.HttpErrorNo;
import com.valmevan.lestorage.model.adapter.SmartAddressAdapter;
import com.valmevan.lestorage.model.device.api.DeviceAPI;
import com.valmevan.lestorage.model.device.bean.SmartAddressBean;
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

public class SmartAllAddressActivity extends BaseActivity {

    private SmartAddressAdapter smartAddressAdapter;
    /**
     * The adapter holds this same list, so it is cleared and refilled in place rather than
     * replaced.
     */
    private final ArrayList<SmartAddressBean> mSmartAddressList = new ArrayList<>();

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
        getAddressList();
    }

    private void initView() {
        mTitleLayout = $(R.id.layout_title);
        mTitleLayout.setTitle(R.string.smart_address);
        mTitleLayout.setOnClickBack(this);

        // 下拉刷新布局
        refreshLayout = $(R.id.refresh_layout);
        refreshLayout.setOnRefreshListener(refreshLayout -> {
            getAddressList();
        });
        // Load-more is off because getAddressList sends no offset and replaces the whole list each
        // time.
        refreshLayout.setEnableLoadMore(false);
        mRecyclerView = $(R.id.recycler_view);
        mRecyclerView.addItemDecoration(new SpacesItemDecoration(ScreenUtils.dpToPx(16), ScreenUtils.dpToPx(8)));
        QuickGridLayoutManager layoutManager = new QuickGridLayoutManager(this,4);
        mRecyclerView.setLayoutManager(layoutManager); // 布局管理器
        smartAddressAdapter = new SmartAddressAdapter(this, mSmartAddressList);
        smartAddressAdapter.setDetail(true);
        mRecyclerView.setAdapter(smartAddressAdapter);
        smartAddressAdapter.setOnItemClickListener(new BaseQuickAdapter.OnItemClickListener() {
            @Override
            public void onClick(BaseQuickAdapter adapter, View view, int position) {
                // A tap that ClickUtils.isNormalClick rejects opens nothing.
                if (ClickUtils.isNormalClick()) {
                    Intent intent = new Intent(SmartAllAddressActivity.this, SmartAddressDetailActivity.class);
                    // The detail screen builds its title and query from these three values,
                    // falling back from city to province to country.
                    intent.putExtra("country", mSmartAddressList.get(position).getCountry());
                    intent.putExtra("province", mSmartAddressList.get(position).getProvince());
                    intent.putExtra("city", mSmartAddressList.get(position).getCity());
                    startActivity(intent);
                }
            }
        });
    }

    private void getAddressList() {
        DeviceAPI deviceAPI = RetrofitManager.getDeviceRetrofit(DeviceAPI.class);
        // The adapter is refreshed in doFinally, so it redraws after success, error or disposal
        // alike unless the activity is finishing.
        compositeDisposable.add(deviceAPI.getSmartAlbumAddressList().subscribeOn(Schedulers.io()).observeOn(AndroidSchedulers.mainThread()).doFinally(() -> {
            if (!isFinishing()) {
                refreshLayout.finishRefresh();
                smartAddressAdapter.notifyDataSetChanged();
            }
        }).subscribe(response -> {
            if (response.getCode() == 0) {
                // On success the old list is dropped even when the response data is empty, which
                // leaves the grid empty. On an error code the previous list is kept.
                mSmartAddressList.clear();
                if (!EmptyUtils.isEmpty(response.getData())) {
                    mSmartAddressList.addAll(response.getData());
                }
            } else {
                ToastHelper.showToast(HttpErrorNo.getErrorMsg(response.getCode(), response.getMsg()));
            }
        }, throwable -> {
            ToastHelper.showToast(HttpErrorNo.getErrorMsg(throwable));
        }));
    }
}
