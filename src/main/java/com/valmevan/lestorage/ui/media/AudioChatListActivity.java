/*
 * Shows the chat audio history in a pull-to-refresh list and opens AudioChatActivity for a tapped
 * item, passing its id. The list is fetched on every resume and on each pull. mDataList is shared
 * with the adapter, so each fetch replaces its contents in place. doFinally then notifies the
 * adapter and stops the refresh animation, whether the request succeeded or failed.
 */
package com.valmevan.lestorage.ui.media;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.chad.library.adapter4.BaseQuickAdapter;
import com.valmevan.lestorage.R;
import com.valmevan.lestorage.constant.HttpErrorNo;
import com.valmevan.lestorage.model.LoginManage;
import com.valmevan.lestorage.model.adapter.ChatAudioListAdapter;
import com.valmevan.lestorage.model.device.api.DeviceAPI;
import com.valmevan.lestorage.model.device.bean.ChatAudioItem;
import com.valmevan.lestorage.repository.Retrofit.RetrofitManager;
import com.valmevan.lestorage.ui.BaseActivity;
import com.valmevan.lestorage.widget.toast.ToastHelper;
import com.scwang.smart.refresh.layout.api.RefreshLayout;
import com.scwang.smart.refresh.layout.listener.OnRefreshListener;

import io.reactivex.rxjava3.android.schedulers.AndroidSchedulers;
import io.reactivex.rxjava3.schedulers.Schedulers;

import java.util.ArrayList;

public class AudioChatListActivity extends BaseActivity {

    /**
     * Backing list handed to the adapter; it is changed in place rather than replaced so the
     * adapter keeps seeing the same list.
     */
    private ArrayList<ChatAudioItem> mDataList = new ArrayList<>();
    private ChatAudioListAdapter mChatAdapter;
    private RefreshLayout refreshLayout;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_audio_chat_list);
        initViews();
    }

    @Override
    protected void onResume() {
        super.onResume();
        getChatList();
    }

    private void initViews() {
        mTitleLayout = $(R.id.layout_title);
        mTitleLayout.setTitle("");
        mTitleLayout.setOnClickBack(this);

        RecyclerView recyclerView = $(R.id.recycler_view);
        recyclerView.setLayoutManager(new LinearLayoutManager(this));

        refreshLayout = findViewById(R.id.refresh_layout);
        refreshLayout.setOnRefreshListener(new OnRefreshListener() {
            @Override
            public void onRefresh(@NonNull RefreshLayout refreshLayout) {
                getChatList();
            }
        });

        mChatAdapter = new ChatAudioListAdapter(this, mDataList);
        recyclerView.setAdapter(mChatAdapter);
        // With the state view enabled, the adapter shows the empty-chat layout whenever the list
        // has no items.
        mChatAdapter.setStateViewEnable(true);
        mChatAdapter.setStateViewLayout(this, R.layout.layout_chat_empty);

        mChatAdapter.setOnItemClickListener(new BaseQuickAdapter.OnItemClickListener<ChatAudioItem>() {
            @Override
            public void onClick(BaseQuickAdapter<ChatAudioItem, ?> adapter, View view, int position) {
                // The extra key here must match the one AudioChatActivity reads in onCreate; a
                // non-empty id there makes that screen show only this item, without the add-file
                // and history controls.
                String id = mDataList.get(position).getId();
                Intent intent = new Intent(AudioChatListActivity.this, AudioChatActivity.class);
                intent.putExtra("", id);
                startActivity(intent);
            }
        });
    }

    private void getChatList() {
        // Returns before any request when LoginManage has no device info.
        if (LoginManage.getInstance().getDeviceInfo() == null) return;

        DeviceAPI deviceAPI = RetrofitManager.getDeviceRetrofit(DeviceAPI.class);
        compositeDisposable.add(deviceAPI.chatAudioList()
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .doFinally(() -> {
                    refreshLayout.finishRefresh();
                    mChatAdapter.notifyDataSetChanged();
                })
                .subscribe(response -> {
                    // The response code is not checked: any reply with data replaces the list, and
                    // a reply without data leaves the old items shown.
                    if (response.getData() != null) {
                        mDataList.clear();
                        mDataList.addAll(response.getData().getList());
                    }
                }, error -> {
                    ToastHelper.showToast(HttpErrorNo.getErrorMsg(error));
                }));
    }
}
