/*
 * Lets the user check directories listed under mPath and hands the checks back to the caller. The
 * starting selection comes in as the "mSelectList" extra. Taps toggle entries in it, and confirm
 * returns it under the same key with RESULT_OK. The listing asks for 50 directory entries per
 * page, ordered by CT_TIME_DESC. It reloads from offset 0 on each resume and on pull-to-refresh,
 * and load-more appends pages after the offset the last response reported.
 */
package com.valmevan.lestorage.ui.tool.redundant;

import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.chad.library.adapter4.BaseQuickAdapter;
import com.valmevan.lestorage.R;
import com.valmevan.lestorage.constant.HttpErrorNo;
import com.valmevan.lestorage.model.adapter.RedundantDirAdapter;
import com.valmevan.lestorage.model.device.api.DeviceAPI;
import com.valmevan.lestorage.model.device.bean.FileOrderType;
import com.valmevan.lestorage.model.device.bean.OneOSFile;
import com.valmevan.lestorage.model.device.bean.OneOSFileRespData;
import com.valmevan.lestorage.repository.Retrofit.BaseResponse;
import com.valmevan.lestorage.repository.Retrofit.RetrofitManager;
import com.valmevan.lestorage.ui.BaseActivity;
import com.valmevan.lestorage.widget.TitleLayout;
import com.valmevan.lestorage.widget.toast.ToastHelper;
import com.scwang.smart.refresh.layout.api.RefreshLayout;

import io.reactivex.rxjava3.android.schedulers.AndroidSchedulers;
import io.reactivex.rxjava3.core.Single;
import io.reactivex.rxjava3.schedulers.Schedulers;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

public class SelectDirActivity extends BaseActivity {
    private final static String TAG = "SelectDirActivity";

    private boolean hasMore = false;
    private int mOffset = 0;
    /**
     * Page size per request, and also the step added to mOffset when loading more.
     */
    private int count = 50;

    /**
     * Directory whose entries are listed; nothing in this class reassigns it.
     */
    private String mPath = "/";
    private RefreshLayout refreshLayout;
    private RedundantDirAdapter mAdapter;
    private ArrayList<OneOSFile> mFileList = new ArrayList<>();
    /**
     * Replaced in initViews by the list passed in through the intent, so the caller's earlier
     * picks show as checked.
     */
    private ArrayList<OneOSFile> mSelectedList = new ArrayList<>();


    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_common_title_list);
        // initViews must run first so the adapter is given the list read from the intent and not
        // the empty list created with the field.
        initViews();
        initAdapter();
    }

    @Override
    protected void onResume() {
        super.onResume();
        getFileList(0);
    }

    private void initViews() {
        Intent intent = getIntent();
        if (intent != null) {
            mSelectedList = (ArrayList<OneOSFile>) intent.getSerializableExtra("mSelectList");
        }

        mTitleLayout = $(R.id.layout_title);
        mTitleLayout.setOnClickBack(this);
        mTitleLayout.setTitle(R.string.file_area_private);
        mTitleLayout.setTvLineVisibility(View.VISIBLE);
        mTitleLayout.setTvRight(R.string.confirm);
        mTitleLayout.setTvRightVisibility(View.VISIBLE);
        mTitleLayout.setTvRightClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                confirmSelection();
            }
        });

        refreshLayout = $(R.id.refresh_layout);
        refreshLayout.setOnRefreshListener(layout -> {
            getFileList(0);
        });
        refreshLayout.setOnLoadMoreListener(layout -> {
            if (hasMore) {
                getFileList(mOffset+count);
            } else {
                layout.finishLoadMore();
            }
        });
    }

    /**
     * Returns the same list instance under the key it came in on, then closes the screen.
     */
    private void confirmSelection() {
        Intent intent = new Intent();
        intent.putExtra("mSelectList", mSelectedList);
        setResult(RESULT_OK, intent);
        finish();
    }

    private void initAdapter() {
        mRecyclerView = $(R.id.recycler_view);
        mRecyclerView.setLayoutManager(new LinearLayoutManager(this));
        mAdapter = new RedundantDirAdapter(this, mFileList, mSelectedList, true);
        mRecyclerView.setAdapter(mAdapter);

        // 空视图
        View emptyView = LayoutInflater.from(this).inflate(R.layout.layout_filelist_empty, null);
        TextView textView = emptyView.findViewById(R.id.tv_empty);
        textView.setText(R.string.txt_empty_dir);
        mAdapter.setStateViewEnable(true);
        mAdapter.setStateView(emptyView);

        mAdapter.setOnItemClickListener(new BaseQuickAdapter.OnItemClickListener() {
            @Override
            public void onClick(@NonNull BaseQuickAdapter baseQuickAdapter, @NonNull View view, int pos) {
                // A tap toggles the entry by OneOSFile equality and redraws every row so the
                // checkmarks match.
                OneOSFile onefile = mFileList.get(pos);
                if (mSelectedList.contains(onefile)) {
                    mSelectedList.remove(onefile);
                } else {
                    mSelectedList.add(onefile);
                }
                mAdapter.notifyDataSetChanged();
            }
        });
    }

    private void getFileList(int offset) {
        ArrayList<String> typeList = new ArrayList<>();
        // Asks only for entries of type "dir", so the list holds directories to choose from.
        typeList.add("dir");
        Map<String, Object> params = new HashMap<>();
        params.put("path", mPath);
        params.put("offset", offset);
        params.put("count", count);
        // The order is sent as the enum's name in lower case.
        params.put("order", FileOrderType.CT_TIME_DESC.toString().toLowerCase());
        params.put("type", typeList);

        DeviceAPI deviceAPI = RetrofitManager.getDeviceRetrofit(DeviceAPI.class);
        Single<BaseResponse<OneOSFileRespData>> single = deviceAPI.listFile(params);
        showLoading(R.string.loading, false);
        compositeDisposable.add(single
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .doFinally(() -> {
                    dismissLoading();
                    refreshLayout.finishRefresh();
                    refreshLayout.finishLoadMore();
                })
                .subscribe(baseResponse -> {
                    if (baseResponse.getCode() == 0) {
                        mOffset = baseResponse.data.getOffset();
                        hasMore = baseResponse.data.isHasMore();
                        // Only the file list is replaced on a first-page load; mSelectedList is
                        // kept, so picks survive a refresh.
                        if (offset == 0) {
                            mFileList.clear();
                        }
                        mFileList.addAll(baseResponse.data.getList());
                        mAdapter.notifyDataSetChanged();
                    } else {
                        // On a non-zero code the list stays as it was and only a toast is shown.
                        ToastHelper.showToast(HttpErrorNo.getErrorMsg(baseResponse.getCode(), baseResponse.getMsg()));
                    }
                }, throwable -> {
                    if (throwable != null) {
                        ToastHelper.showToast(HttpErrorNo.getErrorMsg(throwable));
                    }
                })
        );
    }
}
