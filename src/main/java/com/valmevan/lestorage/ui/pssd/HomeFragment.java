/*
 * Home screen fragment that shows the device name, disk usage and connected PC model, and routes
 * taps on its tiles to other activities or MainActivity tabs. It embeds BackupStatusFmt,
 * HomeToolsFmt and HomeRecentFmt as child fragments, adding them only when the backup container is
 * still empty. On every resume, initData fires two Retrofit requests through RxJava. Their
 * subscriptions are kept in compositeDisposable and cleared in onPause, so late responses after a
 * pause never reach the views. The safe box tile sends a third request, and its result chooses the
 * login screen, the init screen or a toast.
 */
package com.valmevan.lestorage.ui.pssd;

import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.MultiTransformation;
import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.bumptech.glide.load.resource.bitmap.CenterCrop;
import com.bumptech.glide.load.resource.bitmap.RoundedCorners;
import com.bumptech.glide.request.RequestOptions;
import com.valmevan.lestorage.R;
import com.valmevan.lestorage.constant.HttpErrorNo;
import com.valmevan.lestorage.model.LoginManage;
import com.valmevan.lestorage.model.device.api.DeviceAPI;
import com.valmevan.lestorage.model.device.bean.ActionMenu;
import com.valmevan.lestorage.model.device.bean.DiskInfoRespData;
import com.valmevan.lestorage.model.device.bean.SafeBoxInfo;
import com.valmevan.lestorage.model.device.fileManager.FileMkdirManager;
import com.valmevan.lestorage.model.phone.bean.LocalFileType;
import com.valmevan.lestorage.model.server.bean.PcInfoRespData;
import com.valmevan.lestorage.repository.Retrofit.BaseResponse;
import com.valmevan.lestorage.repository.Retrofit.RetrofitManager;
import com.valmevan.lestorage.repository.database.SharedPreferencesHelper;
import com.valmevan.lestorage.ui.BaseActivity;
import com.valmevan.lestorage.ui.BaseFragment;
import com.valmevan.lestorage.ui.device.QrCodeActivity;
import com.valmevan.lestorage.ui.k1.home.HomeToolsFmt;
import com.valmevan.lestorage.ui.media.AudioChatActivity;
import com.valmevan.lestorage.ui.mine.devicemanage.DeviceManageActivity;
import com.valmevan.lestorage.ui.phone.LocalFileActivity;
import com.valmevan.lestorage.ui.recent.HomeRecentFmt;
import com.valmevan.lestorage.ui.safe.SafeBoxInitActivity;
import com.valmevan.lestorage.ui.safe.SafeBoxLoginActivity;
import com.valmevan.lestorage.ui.tool.backup.BackupActivity;
import com.valmevan.lestorage.utils.ClickUtils;
import com.valmevan.lestorage.utils.ScreenUtils;
import com.valmevan.lestorage.utils.Utils;
import com.valmevan.lestorage.widget.dialog.ActionFileTypeDialog;
import com.valmevan.lestorage.widget.toast.ToastHelper;

import io.reactivex.rxjava3.android.schedulers.AndroidSchedulers;
import io.reactivex.rxjava3.functions.Consumer;
import io.reactivex.rxjava3.schedulers.Schedulers;

public class HomeFragment extends BaseFragment implements View.OnClickListener {
    private static final String TAG = "HomeFragment";

    private View view;
    private TextView spaceTv;
    private ProgressBar progressBar;
    private TextView deviceNameTv;
    private TextView pcNameTv;

    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        view = inflater.inflate(R.layout.fragment_home, container, false);
        // The host is cast to BaseActivity; every navigation call below goes through mActivity.
        mActivity = (BaseActivity) getActivity();
        initView();
        // Sets this preference flag to true each time the view is created.
        SharedPreferencesHelper.put("KEY_POWER_LOW_DIALOG", true);
        return view;
    }

    @Override
    public void onResume() {
        super.onResume();
        initData();
    }

    @Override
    public void onPause() {
        super.onPause();
        // clear cancels in-flight requests but keeps the container usable, so the requests made on
        // the next resume can still be added.
        compositeDisposable.clear();
    }

    private void initView() {
        deviceNameTv = $(view, R.id.tv_device_name);
        pcNameTv = $(view, R.id.tv_pc_name);

        $(view, R.id.iv_home_trans, this);
        // The QR icon starts hidden, yet its click branch is still wired up.
        $(view, R.id.iv_home_qr, this, View.GONE);
        $(view, R.id.layout_pic, this);
        $(view, R.id.layout_file, this);
        $(view, R.id.layout_tool_backup, this);
        $(view, R.id.layout_tool_download, this);
        $(view, R.id.layout_tool_safebox, this);
        $(view, R.id.layout_search, this);
        $(view, R.id.layout_device_info, this);
        $(view, R.id.layout_tool_ai, this);
        spaceTv = $(view, R.id.tv_space);
        progressBar = $(view, R.id.space_progress);
        ImageView bg = $(view, R.id.iv_bg_device);
        // The background is center-cropped and then given 8dp rounded corners.
        // DiskCacheStrategy.RESOURCE caches the transformed bitmap, so the transforms do not run
        // again on later loads.
        Glide.with(this)
                .load(R.drawable.bg_home_device_info)
                .apply(RequestOptions.bitmapTransform(new MultiTransformation<Bitmap>(new CenterCrop(), new RoundedCorners(ScreenUtils.dpToPx(8)))).diskCacheStrategy(DiskCacheStrategy.RESOURCE))
                .into(bg);

        //备份状态
        FragmentManager fragmentManager = getChildFragmentManager();
        // Placed into the fmt_backup_status container only when no child fragment is there yet.
        if (fragmentManager.findFragmentById(R.id.fmt_backup_status) != null) return;
        // One transaction adds all three children, so checking the backup container stands for all
        // of them. Without the check, a recreated view would receive duplicates of the children
        // the manager restored.
        FragmentTransaction transaction = fragmentManager.beginTransaction();
        transaction.add(R.id.fmt_backup_status, BackupStatusFmt.newInstance());
        transaction.add(R.id.fmt_home_tools, HomeToolsFmt.newInstance());
        transaction.add(R.id.fmt_home_recent, HomeRecentFmt.newInstance());
        transaction.commit();
    }

    private void initData() {
        // Both requests run on every resume, so storage and PC info refresh each time the screen
        // returns.
        getSpaceInfo();
        getPcInfo();
    }

    @Override
    public void onClick(View v) {
        // Taps that ClickUtils.isNormalClick rejects are dropped before any branch runs.
        if (!ClickUtils.isNormalClick()) return;
        if (v.getId() == R.id.iv_home_qr) {
            //扫码
            startActivity(new Intent(mActivity, QrCodeActivity.class));
        } else if (v.getId() == R.id.iv_home_trans) {
            mActivity.gotoTransActivity(false);

        } else if (v.getId() == R.id.layout_file) {
            // 文件
            ((MainActivity) getActivity()).setTabPositon(2);
        } else if (v.getId() == R.id.layout_pic) {
            // 相册
            ((MainActivity) getActivity()).setTabPositon(1);
        } else if (v.getId() == R.id.layout_tool_backup) {
            // 备份
            Intent intent = new Intent(mActivity, BackupActivity.class);
            startActivity(intent);
        } else if (v.getId() == R.id.layout_tool_download) {
            // 下载
            Intent intent = new Intent(mActivity, LocalFileActivity.class);
            // The download screen receives its title through the "title" extra.
            intent.putExtra("title", getString(R.string.tool_phone_download));
            startActivity(intent);
        } else if (v.getId() == R.id.layout_search) {
            // 搜索
            mActivity.gotoSearchActivity("public/");
        } else if (v.getId() == R.id.layout_device_info) {
            // 设备管理
            Intent intent = new Intent(mActivity, DeviceManageActivity.class);
            mActivity.startActivity(intent);
        } else if (v.getId() == R.id.layout_tool_safebox) {
            // 保险箱
            getSafeBoxStatus();
        }  else if (v.getId() == R.id.layout_tool_ai) {
            // AI助手
            Intent intent = new Intent(mActivity, AudioChatActivity.class);
            mActivity.startActivity(intent);
        }
    }

    /**
     * 获取盘空间
     */
    private void getSpaceInfo() {
        // Without device info, no request is sent and the name and space views keep their previous
        // text.
        if (LoginManage.getInstance().getDeviceInfo() == null) {
            return;
        }

        Log.d(TAG, "getSpaceInfo: device: " + LoginManage.getInstance().getDeviceInfo().toString());
        deviceNameTv.setText(LoginManage.getInstance().getDeviceInfo().getName());

        // The base URL comes from the stored device info's URL, whereas the other two requests use
        // getDeviceRetrofit.
        DeviceAPI api = RetrofitManager.getRetrofit(DeviceAPI.class, LoginManage.getInstance().getDeviceInfo().getDeviceUrl());
        // The request runs on the IO scheduler and its results are delivered on the main thread,
        // where the views are changed.
        compositeDisposable.add(api.getDiskInfo()
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(new Consumer<BaseResponse<DiskInfoRespData>>() {
                    @Override
                    public void accept(BaseResponse<DiskInfoRespData> deviceRespDataBaseResponse) throws Exception {
                        // Only code 0 updates the views; any other code is ignored without a
                        // message.
                        if (deviceRespDataBaseResponse.getCode() == 0) {
                            DiskInfoRespData.Space space = deviceRespDataBaseResponse.getData().getSpace();
                            if (space != null) {
                                long total = space.getTotal();
                                long use = space.getUsed();
                                // A total of zero is handled on its own so the percentage below
                                // never divides by zero.
                                if (total == 0) {
                                    spaceTv.setText("0B/0B");
                                    progressBar.setProgress(0);
                                } else {
                                    spaceTv.setText(Utils.formatSize(use) + "/" + Utils.formatSize(total));
                                    // Multiplying before dividing keeps integer precision, and the
                                    // result truncates: 250 of 1000 gives 25, 999 of 1000 gives
                                    // 99.
                                    progressBar.setProgress((int) (100 * use / total));
                                }
                            }
                        }
                    }
                }, new Consumer<Throwable>() {
                    @Override
                    public void accept(Throwable throwable) throws Exception {
                        // Failures are only logged; the previous space display stays.
                        Log.e(TAG, "getSpaceInfo: " + throwable.getMessage());
                    }
                }));
    }

    private void getPcInfo() {
        if (LoginManage.getInstance().getDeviceInfo() == null) {
            return;
        }
        // Unlike getSpaceInfo, the base URL here comes from RetrofitManager.getDeviceRetrofit.
        DeviceAPI api = RetrofitManager.getDeviceRetrofit(DeviceAPI.class);
        compositeDisposable.add(api.getPcInfo()
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(new Consumer<BaseResponse<PcInfoRespData>>() {
                    @Override
                    public void accept(BaseResponse<PcInfoRespData> deviceRespDataBaseResponse) throws Exception {
                        if (deviceRespDataBaseResponse.getCode() == 0) {
                            PcInfoRespData pcInfoRspData = deviceRespDataBaseResponse.getData();
                            if (pcInfoRspData != null) {
                                // The PC's model string is what fills the PC name field.
                                pcNameTv.setText(pcInfoRspData.getModel());
                            }
                        }
                    }
                }, new Consumer<Throwable>() {
                    @Override
                    public void accept(Throwable throwable) throws Exception {
                        // As with the space request, errors are logged and the label is left as it
                        // was.
                        Log.e(TAG, "getPcInfo: " + throwable.getMessage());
                    }
                }));
    }

    private void getSafeBoxStatus() {
        if (LoginManage.getInstance().getDeviceInfo() == null) {
            return;
        }

        DeviceAPI api = RetrofitManager.getDeviceRetrofit(DeviceAPI.class);
        // This request starts on a tap, not on resume, and is still cancelled by onPause if it has
        // not finished.
        compositeDisposable.add(api.getSafeBoxInfo()
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(new Consumer<BaseResponse<SafeBoxInfo>>() {
                    @Override
                    public void accept(BaseResponse<SafeBoxInfo> response) throws Exception {
                        if (response.getCode() == 0) {
                            SafeBoxInfo info = response.getData();
                            if (info != null) {
                                // State 0 opens the safe box login screen; any other state shows
                                // the logged-off toast.
                                if (info.getState() == 0) {
                                    startActivity(new Intent(mActivity, SafeBoxLoginActivity.class));
                                } else {
                                    ToastHelper.showToast(getString(R.string.safebox_logoff));
                                }
                            }
                        } else if (response.getCode() == HttpErrorNo.ERROR_SAFEBOX_NOT_INIT) {
                            // 保险箱未初始化
                            startActivity(new Intent(mActivity, SafeBoxInitActivity.class));
                        } else {
                            // Any other server code shows a toast built from the code and the
                            // server's message.
                            ToastHelper.showToast(HttpErrorNo.getErrorMsg(response.getCode(), response.getMsg()));
                        }
                    }
                }, new Consumer<Throwable>() {
                    @Override
                    public void accept(Throwable throwable) throws Exception {
                        Log.e(TAG, "getSafeBoxStatus: " + throwable.getMessage());
                        // Network failures are shown to the user as well, unlike the two info
                        // requests, which only log.
                        ToastHelper.showToast(HttpErrorNo.getErrorMsg(throwable));
                    }
                }));
    }

    /**
     * Maps the chosen menu item to a LocalFileType and opens the upload screen for the root path
     * "/". UPLOAD_OTHER and any unmatched item both keep PRIVATE.
     */
    private final ActionFileTypeDialog.OnActionListener mOnItemClickListener = new ActionFileTypeDialog.OnActionListener() {
        @Override
        public void onClick(ActionMenu type) {
            LocalFileType fileType = LocalFileType.PRIVATE;
            switch (type) {
                case UPLOAD_PIC:
                    fileType = LocalFileType.PICTURE;
                    break;
                case UPLOAD_VIDEO:
                    fileType = LocalFileType.VIDEO;
                    break;
                case UPLOAD_DOC:
                    fileType = LocalFileType.DOC;
                    break;
                case UPLOAD_AUDIO:
                    fileType = LocalFileType.AUDIO;
                    break;
                case UPLOAD_OTHER:
                    fileType = LocalFileType.PRIVATE;
                    break;
                case MKDIR:
                    // Folder creation at "/" returns early, so no upload screen is opened.
                    new FileMkdirManager(mActivity, null).manage("/");
                    return;
                default:
                    break;
            }

            mActivity.gotoUploadActivity(fileType, "/");

        }
    };

    private void showAddDialog() {

        // Without an attached activity no dialog is built, since its constructor needs mActivity.
        if (mActivity == null) {
            return;
        }

        ActionFileTypeDialog dialog = new ActionFileTypeDialog(mActivity);
        dialog.setOnItemClickListener(mOnItemClickListener);
        dialog.show();
    }
}
