/*
 * Builds the "mine" tab of MainActivity: the user's name, role and avatar, plus rows that open
 * account, user list, device, offline, app setting, help and about screens. onResume calls
 * getUserInfo each time the tab returns. Users in native (offline) mode are shown from local
 * LoginManage data, others through an RxJava server request whose result is applied on the main
 * thread and whose subscription is kept in compositeDisposable. The fragment is the click listener
 * for every row, and onClick routes by view id.
 */
package com.valmevan.lestorage.ui.mine;

import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.bumptech.glide.load.resource.bitmap.CircleCrop;
import com.bumptech.glide.request.RequestOptions;
import com.valmevan.lestorage.R;
import com.valmevan.lestorage.model.LoginManage;
import com.valmevan.lestorage.model.server.api.ServiceApi;
import com.valmevan.lestorage.model.server.bean.RespDataUser;
import com.valmevan.lestorage.model.server.bean.WebUrlType;
import com.valmevan.lestorage.repository.Retrofit.RetrofitManager;
import com.valmevan.lestorage.ui.BaseFragment;
import com.valmevan.lestorage.ui.mine.devicemanage.DeviceManageActivity;
import com.valmevan.lestorage.ui.mine.devicemanage.OfflineSettingActivity;
import com.valmevan.lestorage.ui.mine.user.AccountInfoActivity;
import com.valmevan.lestorage.ui.mine.user.UserListActivity;
import com.valmevan.lestorage.ui.pssd.MainActivity;
import com.valmevan.lestorage.widget.toast.ToastHelper;

import io.reactivex.rxjava3.android.schedulers.AndroidSchedulers;
import io.reactivex.rxjava3.schedulers.Schedulers;

import java.util.HashMap;
import java.util.Map;

public class MineFragment extends BaseFragment implements View.OnClickListener {
    private static final String TAG = "MineFragment";
    /**
     * Root view inflated in onCreateView; initView looks up its children through it, so it must be
     * set first.
     */
    private View view;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        view = inflater.inflate(R.layout.fragment_mine, container, false);
        // Used as the Context for every Intent built in onClick.
        mActivity = (MainActivity) getActivity();

        initView();
        return view;
    }

    @Override
    public void onResume() {
        super.onResume();
        getUserInfo();
    }

    /**
     * Found in initView before the first onResume and filled only by getUserInfo.
     */
    private TextView userNameTv, adminTv;
    private ImageView headImg; //用户头像

    private void initView() {
        userNameTv = $(view, R.id.tv_username);
        adminTv = $(view, R.id.tv_admin);
        headImg = $(view, R.id.iv_avatar);

        // layout_perm_manage, layout_app_lock, layout_network_setting and layout_news have no case
        // in onClick and fall to default, doing nothing.
        $(view, R.id.layout_user_info, this);
        $(view, R.id.layout_user_manage, this);
        $(view, R.id.layout_perm_manage, this);
        $(view, R.id.layout_device_manage, this);
        $(view, R.id.layout_offline_setting, this);
        $(view, R.id.layout_app_setting, this);
        $(view, R.id.layout_app_lock, this);
        $(view, R.id.layout_network_setting, this);
        $(view, R.id.layout_news, this);
        $(view, R.id.layout_help, this);
        $(view, R.id.layout_about, this);
    }

    private void getUserInfo() {
        // With no user info the views keep whatever they already show.
        if ( LoginManage.getInstance().getUserInfo() == null)return;

        // An admin value of 1 means administrator; any other value shows the normal-user label.
        // The role is set from local data in both modes.
        boolean isAdmin = LoginManage.getInstance().getUserInfo().getAdmin().intValue() == 1;
        adminTv.setText(isAdmin? R.string.user_admin : R.string.user_normal);
        if (LoginManage.getInstance().getUserInfo().isNativeMode()) {
            //离线模式，显示本地昵称
            userNameTv.setText(LoginManage.getInstance().getUserName());
            // The avatar is cropped to a circle, DATA caches the fetched source data, and the
            // default icon is shown if loading fails.
            Glide.with(this)
                    .load(LoginManage.getInstance().getUserInfo().getAvatar())
                    .apply(
                            RequestOptions.bitmapTransform(new CircleCrop())
                                    .diskCacheStrategy(DiskCacheStrategy.DATA))
                    .error(R.drawable.icon_avatar_default).into(headImg);
        } else {
            Map<String, Object> map = new HashMap<>();
            // The request body holds only the uid of the locally stored user.
            map.put("uid", LoginManage.getInstance().getUserInfo().getUid());
            ServiceApi serviceApi = RetrofitManager.getServerRetrofit(ServiceApi.class);
            // Work runs on the io scheduler and results arrive on the main thread, so the view
            // updates below happen on the UI thread.
            compositeDisposable.add(serviceApi.getUserInfo(map)
                    .subscribeOn(Schedulers.io())
                    .observeOn(AndroidSchedulers.mainThread())
                    .subscribe(response -> {
                        // Only code 0 updates the name and avatar; any other code leaves the views
                        // unchanged and shows no message.
                        if (response.getCode() == 0) {
                            RespDataUser userInfo = response.getData();
                            String name = userInfo.getUsername();
                            userNameTv.setText(name);

                            Glide.with(this)
                                    .load(userInfo.getAvatar())
                                    .error(R.drawable.icon_avatar_default)
                                    .apply(
                                            RequestOptions.bitmapTransform(new CircleCrop())
                                                    .diskCacheStrategy(DiskCacheStrategy.DATA))
                                    .into(headImg);
                        }
                    }, throwable -> {
                        // Failures are only logged; String.valueOf turns a null message into the
                        // text "null".
                        Log.e(TAG, String.valueOf(throwable.getMessage()), throwable);
                    }));
        }
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.layout_about:
                startActivity(new Intent(mActivity, AppAboutActivity.class));
                break;
            case R.id.layout_app_setting:
                startActivity(new Intent(mActivity, AppSettingActivity.class));
                break;
            case R.id.layout_device_manage:
                startActivity(new Intent(mActivity, DeviceManageActivity.class));
                break;
            case R.id.layout_help:
                Intent intent = new Intent(mActivity, WebViewActivity.class);
                intent.putExtra("mLoadId", WebUrlType.APP_HELP);
                intent.putExtra("mTitle", getString(R.string.mine_help));
                startActivity(intent);
                break;
            case R.id.layout_offline_setting:
                startActivity(new Intent(mActivity, OfflineSettingActivity.class));
                break;
            case R.id.layout_user_info:
                startActivity(new Intent(mActivity, AccountInfoActivity.class));
                break;
            case R.id.layout_user_manage:
                // Native (offline) mode blocks the user list with a toast.
                if ( LoginManage.getInstance().getUserInfo().isNativeMode())
                    ToastHelper.showToast(R.string.offline_not_perm);
                else
                    startActivity(new Intent(mActivity, UserListActivity.class));
                break;
            default:
                break;
        }
    }
}
