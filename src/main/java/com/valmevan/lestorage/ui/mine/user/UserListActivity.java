/*
 * Shows the users of the logged-in device in a refreshable list, and opens a detail screen or an
 * add-user screen from it. The list reloads on every resume and on pull-to-refresh. getUserList
 * fetches the device's users on an IO thread and, on the main thread, clears and refills
 * mUserList, the list handed to the adapter. The refresh spinner is stopped whether the request
 * succeeds, fails, or is skipped because nobody is logged in.
 */
package com.valmevan.lestorage.ui.mine.user;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.valmevan.lestorage.R;
import com.valmevan.lestorage.constant.HttpErrorNo;
import com.valmevan.lestorage.model.LoginManage;
import com.valmevan.lestorage.model.adapter.UserListAdapter;
import com.valmevan.lestorage.model.server.api.ServiceApi;
import com.valmevan.lestorage.model.server.bean.UserRespData;
import com.valmevan.lestorage.repository.Retrofit.RetrofitManager;
import com.valmevan.lestorage.ui.BaseActivity;
import com.valmevan.lestorage.widget.toast.ToastHelper;
import com.scwang.smart.refresh.layout.api.RefreshLayout;

import io.reactivex.rxjava3.android.schedulers.AndroidSchedulers;
import io.reactivex.rxjava3.schedulers.Schedulers;

import java.util.ArrayList;

public class UserListActivity extends BaseActivity {

    private UserListAdapter mAdapter;
    /**
     * Passed to the adapter in initView, so it is only cleared and refilled, never reassigned.
     */
    private ArrayList<UserRespData> mUserList = new ArrayList<>();
    private RefreshLayout refreshLayout;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_user_list);
        initView();
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Reloads on every resume, including the return from the add-user or detail screen, so
        // changes made there show up here.
        getUserList();
    }

    private void initView() {
        mTitleLayout = $(R.id.layout_title);
        mTitleLayout.setTitle(R.string.mine_user_manage);
        mTitleLayout.setTvLineVisibility(View.VISIBLE);
        mTitleLayout.setOnClickBack(this);

        RecyclerView recyclerView = $(R.id.recycler_view);
        recyclerView.setLayoutManager(new LinearLayoutManager(this));
        mAdapter = new UserListAdapter(this, mUserList);
        recyclerView.setAdapter(mAdapter);
        mAdapter.setOnItemClickListener((adapter, view, position) -> {
            // The click position indexes mUserList directly, so this relies on adapter rows
            // matching that list's order.
            UserRespData userRespData = mUserList.get(position);
            // Only entries with a bound user have details to show
            if (userRespData.getUser() != null) {
                Intent intent = new Intent(this, UserInfoActivity.class);
                // The whole entry goes into the intent, so putExtra only accepts it if
                // UserRespData is Serializable or Parcelable.
                intent.putExtra("userInfo", userRespData);
                startActivity(intent);
            }
        });

        Button addBtn = $(R.id.btn_add, view -> startActivity(new Intent(this, AddUserActivity.class)));

        refreshLayout = findViewById(R.id.refreshLayout);
        refreshLayout.setOnRefreshListener(refreshLayout -> {
            getUserList();
        });
    }

    private void getUserList() {
        // With no login no request is made, but the spinner is still stopped so a pull-to-refresh
        // does not hang.
        if (!LoginManage.getInstance().isLogin()) {
            refreshLayout.finishRefresh();
            return;
        }
        ServiceApi serverRetrofit = RetrofitManager.getServerRetrofit(ServiceApi.class);
        compositeDisposable.add(serverRetrofit
                .listDeviceUsers(LoginManage.getInstance().getSn())
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .doFinally(() -> {
                    // doFinally runs after success, error or disposal, so the spinner stops in
                    // every case.
                    refreshLayout.finishRefresh();
                })
                .subscribe(response -> {
                    // A non-zero code leaves the current list unchanged and shows no message.
                    if (response.getCode() == 0) {
                        ArrayList<UserRespData> list = response.getData();
                        mUserList.clear();
                        mUserList.addAll(list);
                        mAdapter.notifyDataSetChanged();
                    }
                }, throwable -> {
                    throwable.printStackTrace();
                    // Network or parsing failures become a toast through HttpErrorNo; the list
                    // keeps its previous rows.
                    ToastHelper.showToast(HttpErrorNo.getErrorMsg(throwable));
                }));
    }

}
