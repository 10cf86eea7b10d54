/*
 * Shows the smart-album page of three sections: scenes in a four-column grid, and people and
 * places in horizontal rows, each backed by a list that its adapter shares with this fragment.
 * onResume and pull-to-refresh load each list in its own RxJava request on the io scheduler. Each
 * response is handled on the main thread, where it replaces the list's contents, and the adapter
 * is then told to redraw. While the fragment is resumed it also polls recognition progress about
 * every 20 seconds through mHandler, and onPause drops any pending poll. Tapping an item or a
 * section title opens a detail or full-list activity, passing the clicked item's fields as extras.
 */
package com.valmevan.lestorage.ui.file.pic;

import android.content.Intent;
import android.graphics.Rect;
import android.os.Bundle;
import android.os.Handler;
import android.os.SystemClock;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.chad.library.adapter4.BaseQuickAdapter;
import com.chad.library.adapter4.layoutmanager.QuickGridLayoutManager;
import com.valmevan.lestorage.R;
import com.valmevan.lestorage.constant.HttpErrorNo;
import com.valmevan.lestorage.model.adapter.SmartAddressAdapter;
import com.valmevan.lestorage.model.adapter.SmartPersonAdapter;
import com.valmevan.lestorage.model.adapter.SmartSceneAdapter;
import com.valmevan.lestorage.model.device.api.DeviceAPI;
import com.valmevan.lestorage.model.device.bean.SmartAddressBean;
import com.valmevan.lestorage.model.device.bean.SmartPersonalBean;
import com.valmevan.lestorage.repository.Retrofit.RetrofitManager;
import com.valmevan.lestorage.ui.BaseActivity;
import com.valmevan.lestorage.ui.BaseFragment;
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

import org.json.JSONObject;

/**
 * All requests join the inherited compositeDisposable, and each doFinally block checks isFinishing
 * before touching views.
 */
public class SmartFragment extends BaseFragment implements View.OnClickListener {

    /**
     * Set in onCreate and used by initView, so onCreate must run before onCreateView.
     */
    private BaseActivity mPicMainActivity;
    /**
     * The adapters are built on these exact list objects, so responses change them with clear and
     * addAll and never reassign them; a new list would no longer be the one the adapter draws.
     */
    private ArrayList<SmartPersonalBean> mSmartPersonalList = new ArrayList<>();

    private ArrayList<SmartPersonalBean> mSmartScenelList = new ArrayList<>();

    private ArrayList<SmartAddressBean> mSmartAddressList = new ArrayList<>();

    private SmartPersonAdapter smartPersonAdapter;
    private SmartSceneAdapter smartSceneAdapter;
    private SmartAddressAdapter smartAddreesAdapter;

    private RecyclerView mSceneRecyclerView;
    private RecyclerView mPersonRecyclerView;
    private RecyclerView mAddressRecyclerView;

    private static String TAG = "SmartFragment";

    private RefreshLayout refreshLayout;
    private TextView tvSmartRecognizing;
    /**
     * Built with no looper argument on the main thread, so the polling runnables also run on the
     * main thread.
     */
    private Handler mHandler = new Handler();

    /**
     * Arguments start as an empty Bundle; no caller reads any key from it here.
     */
    public static SmartFragment newInstance() {
        SmartFragment fragment = new SmartFragment();
        Bundle args = new Bundle();
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        mPicMainActivity = (BaseActivity) getActivity();
    }

    @Override
    public void onResume() {
        super.onResume();
        // All four requests start on every resume, so returning from a detail activity reloads
        // every section and restarts the progress poll that onPause stopped.
        getPersonalList();
        getAddressList();
        getSmartSceneList();
        checkCreateStatus();
    }

    @Override
    public void onPause() {
        super.onPause();
        // A null token removes every pending runnable, so no progress poll fires while the
        // fragment is paused.
        mHandler.removeCallbacksAndMessages(null);
    }


    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_pic_smart, container, false);
        // initView creates refreshLayout and the adapters, which the doFinally blocks of the
        // onResume requests use later.
        initView(view);
        return view;
    }

    private void initView(View view) {
        initAdapter(view);
        tvSmartRecognizing = mPicMainActivity.$(view, R.id.tv_smart_recognizing, View.GONE);
        refreshLayout = mPicMainActivity.$(view, R.id.refresh_layout);
        // The refresh reloads only the three lists; the progress poll goes on by its own timer.
        // Each request's doFinally calls finishRefresh, so the first to end stops the spinner.
        refreshLayout.setOnRefreshListener((RefreshLayout refreshlayout) -> {
            getPersonalList();
            getAddressList();
            getSmartSceneList();
        });

        mPicMainActivity.$(view, R.id.layout_person_title, new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                gotoAllPersonalList();
            }
        });

        mPicMainActivity.$(view, R.id.layout_address_title, new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                gotoAllAddressList();
            }
        });
    }


    private void initAdapter(View view) {
        //场景
        mSceneRecyclerView = mPicMainActivity.$(view, R.id.recycler_view_scene);
        // The scene grid has its own decoration, while the two horizontal rows share
        // itemDecoration.
        mSceneRecyclerView.addItemDecoration(new SpacesItemDecoration(ScreenUtils.dpToPx(8), ScreenUtils.dpToPx(0)));
        mSceneRecyclerView.setNestedScrollingEnabled(true);
        // Four columns, so twelve scenes take three rows.
        QuickGridLayoutManager gridLayoutManager = new QuickGridLayoutManager(mPicMainActivity, 4);
        mSceneRecyclerView.setLayoutManager(gridLayoutManager);

        //人物
        mPersonRecyclerView = mPicMainActivity.$(view, R.id.recycler_view_person);
        LinearLayoutManager pLinearLayoutManager = new LinearLayoutManager(mPicMainActivity, LinearLayoutManager.HORIZONTAL, false);
        mPersonRecyclerView.setLayoutManager(pLinearLayoutManager);
        // itemDecoration is a field initializer, so it already exists when this runs even though
        // it is declared at the end of the class.
        mPersonRecyclerView.addItemDecoration(itemDecoration);

        //地点
        mAddressRecyclerView = mPicMainActivity.$(view, R.id.recycler_view_address);
        LinearLayoutManager aLinearLayoutManager = new LinearLayoutManager(mPicMainActivity, LinearLayoutManager.HORIZONTAL, false);
        mAddressRecyclerView.setLayoutManager(aLinearLayoutManager);
        mAddressRecyclerView.addItemDecoration(itemDecoration);

        smartPersonAdapter = new SmartPersonAdapter(mPicMainActivity, mSmartPersonalList);
        smartPersonAdapter.setStateViewEnable(true);
        smartPersonAdapter.setDetail(false);
        smartPersonAdapter.setStateViewLayout(mPicMainActivity, R.layout.view_empty_smart_person);
        smartPersonAdapter.setOnItemClickListener(new BaseQuickAdapter.OnItemClickListener() {
            @Override
            public void onClick(@NonNull BaseQuickAdapter adapter, @NonNull View view, int position) {
                // The detail screen opens only when ClickUtils.isNormalClick() returns true;
                // otherwise the tap is ignored.
                if (ClickUtils.isNormalClick()) {
                    // position indexes mSmartPersonalList, which is the same list the adapter
                    // shows, so the bean matches the tapped row.
                    String itemCid = mSmartPersonalList.get(position).getItemCid();
                    String itemAvatar = mSmartPersonalList.get(position).getItemAvatar();
                    String itemName = mSmartPersonalList.get(position).getItemName();

                    Intent intent = new Intent(mPicMainActivity, SmartPersonDetailActivity.class);
                    intent.putExtra("cid", itemCid);
                    intent.putExtra("name", itemName);
                    intent.putExtra("avatar", itemAvatar);
                    startActivity(intent);
                }
            }
        });
        mPersonRecyclerView.setAdapter(smartPersonAdapter);

        smartAddreesAdapter = new SmartAddressAdapter(mPicMainActivity, mSmartAddressList);
        smartAddreesAdapter.setDetail(false);
        smartAddreesAdapter.setStateViewEnable(true);
        smartAddreesAdapter.setStateViewLayout(mPicMainActivity, R.layout.view_empty_smart_address);
        smartAddreesAdapter.setOnItemClickListener(new BaseQuickAdapter.OnItemClickListener() {
            @Override
            public void onClick(@NonNull BaseQuickAdapter adapter, @NonNull View view, int position) {
                // Unlike the person row, this click has no isNormalClick check. The place is
                // passed as three separate strings.
                Intent intent = new Intent(mPicMainActivity, SmartAddressDetailActivity.class);
                intent.putExtra("country", mSmartAddressList.get(position).getCountry());
                intent.putExtra("province", mSmartAddressList.get(position).getProvince());
                intent.putExtra("city", mSmartAddressList.get(position).getCity());
                startActivity(intent);
            }
        });
        mAddressRecyclerView.setAdapter(smartAddreesAdapter);

        smartSceneAdapter = new SmartSceneAdapter(mPicMainActivity, mSmartScenelList);
        smartSceneAdapter.setStateViewEnable(true);
        smartSceneAdapter.setStateViewLayout(mPicMainActivity, R.layout.view_empty_smart_scene);
        smartSceneAdapter.setOnItemClickListener(new BaseQuickAdapter.OnItemClickListener() {
            @Override
            public void onClick(@NonNull BaseQuickAdapter adapter, @NonNull View view, int position) {
                // The scene name is read from the tapped item's text view, not from the bean. It
                // is passed on as the "name" extra.
                TextView mItemNameView = view.findViewById(R.id.tv_item_name);
                String itemName = mItemNameView.getText().toString();
                gotoSceneDetail(position, itemName);
            }
        });
        mSceneRecyclerView.setAdapter(smartSceneAdapter);

    }

    private void startHandler() {
        // A request that was in flight across onPause and onResume ends beside the new one; the
        // later post replaces the earlier, so one poll stays queued.
        mHandler.removeCallbacksAndMessages(this);
        mHandler.postAtTime(new Runnable() {
            @Override
            public void run() {
                checkCreateStatus();
            }
        }, this, SystemClock.uptimeMillis() + 20 * 1000);
    }

    /**
     * Asks for recognition progress and then, by way of doFinally, schedules the next call, so one
     * call from onResume keeps a 20-second loop going until pause.
     */
    private void checkCreateStatus() {
        DeviceAPI api = RetrofitManager.getDeviceRetrofit(DeviceAPI.class);
        compositeDisposable.add(api.getSmartAlbumProgress()
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .doFinally(() -> {
                    // Only a resumed fragment polls on: onPause and a disposed request end the
                    // chain, and onResume starts a new one.
                    if (!mPicMainActivity.isFinishing() && isResumed()) {
                        startHandler();
                    }
                })
                .subscribe(rsp -> {
                    if (rsp.getCode() == 0) {
                        // The data field is turned into a string and parsed again as JSON, so
                        // getData must print as a JSON object that has integer "total" and
                        // "progress" keys.
                        JSONObject jsonObject = new JSONObject(String.valueOf(rsp.getData()));
                        int total = jsonObject.getInt("total");
                        int progress = jsonObject.getInt("progress");
                        // 更新进度 不足0 则显示0
                        if (progress != total) {
                            tvSmartRecognizing.setVisibility(View.VISIBLE);
                            tvSmartRecognizing.setText(String.format(mPicMainActivity.getString(R.string.smart_recognizing), Math.max(0, progress), total));
                        } else {
                            // 完成识别就去掉
                            tvSmartRecognizing.setVisibility(View.GONE);
                        }
                    } else {
                        tvSmartRecognizing.setVisibility(View.GONE);
                    }
                },throwable -> {
                    tvSmartRecognizing.setVisibility(View.GONE);
                }));
    }

    private void getPersonalList() {
        Map<String, Object> params = new HashMap<>();
        // offset 0 with count 6 asks for only the first six people; the full list opens through
        // gotoAllPersonalList.
        params.put("offset", 0);
        params.put("count", 6);

        DeviceAPI api = RetrofitManager.getDeviceRetrofit(DeviceAPI.class);
        compositeDisposable.add(api.getSmartAlbumPersonList(params)
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .doFinally(() -> {
                    if (!mPicMainActivity.isFinishing()) {
                        refreshLayout.finishRefresh();
                        mPicMainActivity.dismissLoading();
                        smartPersonAdapter.notifyDataSetChanged();
                    }
                }).subscribe(rsp -> {
                    if (rsp.getCode() == 0) {
                        // The list is cleared only on code 0. A server error code or a network
                        // failure keeps the previous people on screen and shows a toast.
                        mSmartPersonalList.clear();
                        // An empty or missing list leaves mSmartPersonalList empty, so the adapter
                        // falls back to the empty-person state layout set in initAdapter.
                        if (!EmptyUtils.isEmpty(rsp.getData().getList())) {
                            mSmartPersonalList.addAll(rsp.getData().getList());
                        }
                    } else {
                        ToastHelper.showToast(HttpErrorNo.getErrorMsg(rsp.getCode(), rsp.getMsg()));
                    }
                }, throwable -> ToastHelper.showToast(HttpErrorNo.getErrorMsg(throwable))));
    }

    private void getAddressList() {
        DeviceAPI api = RetrofitManager.getDeviceRetrofit(DeviceAPI.class);
        // Sends no paging parameters, and the response data is the address list itself rather than
        // a wrapper with getList.
        compositeDisposable.add(api.getSmartAlbumAddressList()
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .doFinally(() -> {
                    if (!mPicMainActivity.isFinishing()) {
                        refreshLayout.finishRefresh();
                        mPicMainActivity.dismissLoading();
                        smartAddreesAdapter.notifyDataSetChanged();
                    }
                }).subscribe(rsp -> {
                    Log.d(TAG, "getAddressList: baseResponse is " + rsp);
                    if (rsp.getCode() == 0) {
                        mSmartAddressList.clear();
                        // An empty result clears the row, and the adapter then shows the
                        // empty-address state layout.
                        if (!EmptyUtils.isEmpty(rsp.getData())) {
                            mSmartAddressList.addAll(rsp.getData());
                        }
                    } else {
                        ToastHelper.showToast(HttpErrorNo.getErrorMsg(rsp.getCode(), rsp.getMsg()));
                    }
                }, throwable -> ToastHelper.showToast(HttpErrorNo.getErrorMsg(throwable))));
    }

    private void getSmartSceneList() {
        Map<String, Object> params = new HashMap<>();
        params.put("offset", 0);
        // count 1000 fetches up to a thousand scenes in one page, since the scene section has no
        // separate full-list screen.
        params.put("count", 1000);

        DeviceAPI api = RetrofitManager.getDeviceRetrofit(DeviceAPI.class);
        compositeDisposable.add(api.getSmartAlbumSceneList(params)
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .doFinally(() -> {
                    if (!mPicMainActivity.isFinishing()) {
                        refreshLayout.finishRefresh();
                        mPicMainActivity.dismissLoading();
                        smartSceneAdapter.notifyDataSetChanged();
                    }
                }).subscribe(rsp -> {
                    if (rsp.getCode() == 0) {
                        // On code 0 the old scenes are replaced. On any other code the grid keeps
                        // its last contents and a toast shows the server's message.
                        mSmartScenelList.clear();
                        if (!EmptyUtils.isEmpty(rsp.getData())) {
                            mSmartScenelList.addAll(rsp.getData());
                        }
                    } else {
                        ToastHelper.showToast(HttpErrorNo.getErrorMsg(rsp.getCode(), rsp.getMsg()));
                    }
                }, throwable -> ToastHelper.showToast(HttpErrorNo.getErrorMsg(throwable))));
    }


    private void gotoAllPersonalList() {
        Intent intent = new Intent(mPicMainActivity, SmartAllPersonActivity.class);
        startActivity(intent);
    }

    private void gotoAllAddressList(){
        Intent intent = new Intent(mPicMainActivity, SmartAllAddressActivity.class);
        startActivity(intent);
    }
    private void gotoSceneDetail(int position, String name){
        // position must still be valid in mSmartScenelList; the list changes only on the main
        // thread, where this click also runs.
        String itemCid = mSmartScenelList.get(position).getItemCid();
        String itemAvatar = mSmartScenelList.get(position).getItemAvatar();
        Intent intent = new Intent(mPicMainActivity, SmartSceneDetailActivity.class);
        intent.putExtra("cid", itemCid);
        intent.putExtra("name", name);
        intent.putExtra("avatar", itemAvatar);
        startActivity(intent);
    }


    @Override
    public void onClick(View v) {
        // Acts only on the person title; any other view id does nothing here.
        if (v.getId() == R.id.layout_person_title) {
            gotoAllPersonalList();
        }
    }


    /**
     * Gives each item 4 dp on its left and right, so neighbouring items in a horizontal row sit 8
     * dp apart.
     */
    private RecyclerView.ItemDecoration itemDecoration = new RecyclerView.ItemDecoration(){
        @Override
        public void getItemOffsets(@NonNull Rect outRect, @NonNull View view, @NonNull RecyclerView parent, @NonNull RecyclerView.State state) {
            super.getItemOffsets(outRect, view, parent, state);
            outRect.left = ScreenUtils.dpToPx(4);
            outRect.right = ScreenUtils.dpToPx(4);
        }
    };
}
