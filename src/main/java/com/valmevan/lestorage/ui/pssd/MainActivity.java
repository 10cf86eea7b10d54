/*
 * Main screen: four tab pages held in a ViewPager2 and kept in step with a tab bar, plus a chain
 * of device checks run once when the screen is created. onCreate logs the cached device fields,
 * builds the tabs, then calls checkDiskInfo. Only a disk errno of 0 moves on to checkOfflineMode,
 * which ends either in the offline tip dialog or in checkSysUpdate. onResume refreshes the device
 * name from the server each time the screen returns. Every request is added to the
 * compositeDisposable inherited from BaseActivity and delivers its result on the main thread.
 */
package com.valmevan.lestorage.ui.pssd;

import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.widget.Button;

import androidx.activity.OnBackPressedCallback;
import androidx.fragment.app.Fragment;
import androidx.viewpager2.widget.ViewPager2;

import com.alvoza.midialog.DialogAction;
import com.alvoza.midialog.DialogGravity;
import com.alvoza.midialog.LenovoDialog;
import com.flyco.tablayout.CommonTabLayout;
import com.flyco.tablayout.listener.CustomTabEntity;
import com.flyco.tablayout.listener.OnTabSelectListener;
import com.gyf.immersionbar.ImmersionBar;
import com.valmevan.lestorage.MyApplication;
import com.valmevan.lestorage.R;
import com.valmevan.lestorage.constant.HttpErrorNo;
import com.valmevan.lestorage.model.LoginManage;
import com.valmevan.lestorage.model.adapter.MyFragmentStateAdapter;
import com.valmevan.lestorage.model.device.api.DeviceAPI;
import com.valmevan.lestorage.model.device.bean.DeviceVersionInfo;
import com.valmevan.lestorage.model.device.bean.DiskInfo;
import com.valmevan.lestorage.model.device.bean.MyTabEntity;
import com.valmevan.lestorage.model.server.api.ServiceApi;
import com.valmevan.lestorage.model.server.bean.DeviceRespData;
import com.valmevan.lestorage.repository.Retrofit.RetrofitManager;
import com.valmevan.lestorage.repository.database.SharedPreferencesHelper;
import com.valmevan.lestorage.service.FusionService;
import com.valmevan.lestorage.ui.BaseActivity;
import com.valmevan.lestorage.ui.file.FileFragment;
import com.valmevan.lestorage.ui.file.pic.PicMainContentFragment;
import com.valmevan.lestorage.ui.mine.MineFragment;
import com.valmevan.lestorage.ui.mine.devicemanage.DeviceUpgradeActivity;
import com.valmevan.lestorage.ui.mine.devicemanage.OfflineSettingActivity;
import com.valmevan.lestorage.ui.mine.disk.DiskFormatActivity;
import com.valmevan.lestorage.utils.BackHandlerHelper;
import com.valmevan.lestorage.utils.FileLogger;
import com.valmevan.lestorage.widget.dialog.DeviceUpgradeDialog;
import com.valmevan.lestorage.widget.toast.ToastHelper;

import io.reactivex.rxjava3.android.schedulers.AndroidSchedulers;
import io.reactivex.rxjava3.schedulers.Schedulers;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

public class MainActivity extends BaseActivity {

    private static final String TAG = "MainActivity";

    /**
     * The three arrays are parallel and indexed by tab position, so their order must match the
     * order in which initView adds fragments (home, pic, file, mine): tab i always shows page i.
     */
    private static final int[] TAB_ITEM_TITLE = {
            R.string.main_tab_home, R.string.main_tab_pic, R.string.main_tab_storage, R.string.main_tab_mine
    };

    private static final int[] TAB_ITEM_ICON = {
            R.drawable.tab_home_normal, R.drawable.tab_pic_normal, R.drawable.tab_file_normal, R.drawable.tab_mine_normal
    };

    private static final int[] TAB_ITEM_ICON_SELECTED = {
            R.drawable.tab_home_selected, R.drawable.tab_pic_selected, R.drawable.tab_file_selected, R.drawable.tab_mine_selected
    };

    private CommonTabLayout mTabLayout;
    private ViewPager2 mViewPager2;
    /**
     * Filled once in initView and handed to the pager adapter, so a fragment's list index is its
     * page index.
     */
    private ArrayList<Fragment> mTabFragments = new ArrayList<>();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Sets the status bar to transparent with dark icons, without going full screen, before
        // the layout is inflated.
        ImmersionBar.with(this)
                .transparentBar()
                .statusBarDarkFont(true)
                .fullScreen(false)
                .init();
        setContentView(R.layout.activity_main);
        // printDeviceInfo and checkDiskInfo return at once when no user is logged in; the disk
        // check starts after the views exist and runs once per creation, unlike getDeviceInfo,
        // which runs on every resume.
        printDeviceInfo();
        initView();
        checkDiskInfo();
    }

    @Override
    protected void onStart() {
        super.onStart();

    }

    @Override
    protected void onResume() {
        super.onResume();
        getDeviceInfo();
    }

    @Override
    public void finish() {
        super.finish();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
    }

    /**
     * Time of the last back press that showed the exit toast; it starts at 0, so the first press
     * always has a gap above 2000 ms and shows the toast.
     */
    private long mExitTime;

    private void initView() {
        // Fragments get the first chance at back through BackHandlerHelper; if one consumes it
        // nothing else happens. Otherwise a press at t=10000 shows the toast and stores 10000, and
        // a press at 11500 (gap 1500 ≤ 2000) sends the task to the background without finishing
        // the activity, while a press at 12500 (gap 2500) shows the toast again and resets the
        // time.
        getOnBackPressedDispatcher().addCallback(this, new OnBackPressedCallback(true) {
            @Override
            public void handleOnBackPressed() {
                if (BackHandlerHelper.handleBackPress(MainActivity.this)) {
                    return;
                }
                long currentTime = System.currentTimeMillis();
                if ((currentTime - mExitTime) > 2000) {
                    ToastHelper.showToast(R.string.press_again_to_exit);
                    mExitTime = currentTime;
                } else {
                    moveTaskToBack(true);
                }
            }
        });

        mTabLayout = findViewById(R.id.tab_layout);
        mViewPager2 = findViewById(R.id.view_pager);

        ArrayList<CustomTabEntity> tabEntities = new ArrayList<>();

        // Assumes all three arrays have the same length; each entry takes the title, then the
        // selected icon, then the normal icon.
        for (int i = 0; i < TAB_ITEM_TITLE.length; i++) {
            tabEntities.add(new MyTabEntity(getString(TAB_ITEM_TITLE[i]), TAB_ITEM_ICON_SELECTED[i], TAB_ITEM_ICON[i]));
        }
        mTabFragments.add(new HomeFragment());
        mTabFragments.add(new PicMainContentFragment());
        mTabFragments.add(new FileFragment());
        mTabFragments.add(new MineFragment());

        mViewPager2.setAdapter(new MyFragmentStateAdapter(this, mTabFragments));
        // Passes container id 0 and an empty fragment list, so pages come only from the ViewPager2
        // adapter and the tab bar only draws tabs, starting on tab 0.
        mTabLayout.setTabData(tabEntities, this, 0, new ArrayList<>());

        // Swiping is off, so the page changes only through a tab tap or setTabPositon.
        mViewPager2.setUserInputEnabled(false);

        // This callback and the tab listener below keep the pager and the tab bar in step in both
        // directions.
        mViewPager2.registerOnPageChangeCallback(new ViewPager2.OnPageChangeCallback() {
            @Override
            public void onPageSelected(int position) {
                super.onPageSelected(position);
                Log.d(TAG, "onPageSelected: position " + position);
                mTabLayout.setCurrentTab(position);
            }
        });

        mTabLayout.setOnTabSelectListener(new OnTabSelectListener() {
            @Override
            public void onTabSelect(int position) {
                Log.d(TAG, "onTabSelect: position " + position);
                // Passing false jumps straight to the page without the scroll animation.
                mViewPager2.setCurrentItem(position, false);
            }

            @Override
            public void onTabReselect(int position) {
                // Tapping the tab that is already selected only logs; the page is left as it is.
                Log.d(TAG, "onTabReselect: position " + position);
            }
        });
    }

    /**
     * Lets other code switch pages; pos must be a valid index from 0 to 3, and the page callback
     * then moves the tab bar to match.
     */
    public void setTabPositon(int pos) {
        mViewPager2.setCurrentItem(pos, false);
    }

    /**
     * 获取设备信息，设备名
     */
    private void getDeviceInfo() {
        // Also skipped in native mode; the code assumes getUserInfo is non-null whenever a user is
        // logged in.
        if (!LoginManage.getInstance().isLogin() || LoginManage.getInstance().getUserInfo().isNativeMode()) {
            return;
        }

        ServiceApi serviceApi = RetrofitManager.getServerRetrofit(ServiceApi.class);
        // The request uses the stored serial number. On code 0 with data, only the name in the
        // cached device info is replaced; other codes are ignored silently, and network failures
        // show an error toast.
        compositeDisposable.add(serviceApi.getDeviceInfo(LoginManage.getInstance().getSn())
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(response -> {
                    if (response.getCode() == 0) {
                        DeviceRespData data = response.getData();
                        Log.d(TAG, "getDeviceInfo:" + data);
                        if (data != null) {
                            LoginManage.getInstance().getDeviceInfo().setName(data.getName());
                        }
                    }
                }, throwable -> {
                    ToastHelper.showToast(HttpErrorNo.getErrorMsg(throwable));
                }));
    }

    /**
     * Head of the startup chain. errno 0 continues to the offline check, errno 1 shows a blocking
     * dialog chosen by admin rights, and any other errno or a failed request ends the chain with
     * at most a log line.
     */
    private void checkDiskInfo() {
        if (!LoginManage.getInstance().isLogin()) {
            return;
        }

        DeviceAPI deviceAPI = RetrofitManager.getDeviceRetrofit(DeviceAPI.class);
        // subscribeOn still moves the request to the io scheduler even though it comes after
        // observeOn; results arrive on the main thread.
        compositeDisposable.add(deviceAPI.diskMode()
                .observeOn(AndroidSchedulers.mainThread())
                .subscribeOn(Schedulers.io())
                .subscribe(response -> {
                    if (response.getCode() == 0) {
                        DiskInfo diskInfo = response.getData();
                        // The code assumes getData is non-null whenever the code is 0.
                        if (diskInfo.getErrno() == 0) {
                            checkOfflineMode();
                        } else if (diskInfo.getErrno() == 1) {
                            // Disk needs formatting: only an admin may do it
                            if (!LoginManage.getInstance().getUserInfo().isAdmin()) {
                                showNotAdminDialog();
                            } else {
                                showFormatDialog();
                            }
                        }
                    } else {
                        Log.d(TAG, "checkDiskInfo: " + HttpErrorNo.getErrorMsg(response.getCode(), response.getMsg()));
                    }
                }, throwable -> {
                    Log.d(TAG, "checkDiskInfo: " + HttpErrorNo.getErrorMsg(throwable));
                }));
    }

    /**
     * "Cancel" carries on to the update check, while "modify now" opens the offline settings
     * screen and skips the update check for this launch.
     */
    private void showOfflineTips() {
        new LenovoDialog.Builder(this)
                .title(R.string.reminder)
                .content(R.string.offline_mode_use_first)
                .contentGravity(DialogGravity.LEFT)
                .positive(R.string.modify_now)
                .negative(R.string.cancel)
                .onNegative(new LenovoDialog.SingleButtonCallback() {
                    @Override
                    public void onClick(LenovoDialog dialog, DialogAction which) {
                        dialog.dismiss();
                        checkSysUpdate();
                    }
                }).onPositive(new LenovoDialog.SingleButtonCallback() {
                    @Override
                    public void onClick(LenovoDialog dialog, DialogAction which) {
                        dialog.dismiss();
                        Intent intent = new Intent(MainActivity.this, OfflineSettingActivity.class);
                        startActivity(intent);
                    }
                }).show();
    }

    private void checkOfflineMode() {
        if (!LoginManage.getInstance().isLogin()) {
            return;
        }

        // The key combines the device serial and the user name, so the tip is considered once per
        // device and user pair.
        String key = "OFFLINE_TIP_" + LoginManage.getInstance().getSn() + "_" + LoginManage.getInstance().getUserName();
        // The stored flag defaults to true, so a pair never seen before goes on to query the
        // device.
        Boolean isNeedShow = (Boolean) SharedPreferencesHelper.get(key, true);
        if (!isNeedShow) {
            checkSysUpdate();
            return;
        }

        // Request body sent to the device: {"action": "status"}.
        Map<String, Object> nativeMode = new HashMap<>();
        nativeMode.put("action", "status");

        DeviceAPI deviceAPI = RetrofitManager.getDeviceRetrofit(DeviceAPI.class);
        compositeDisposable.add(deviceAPI.nativeMode(nativeMode)
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .doFinally(() -> {
                    // doFinally runs after success, error or disposal, so the flag is cleared even
                    // when the request fails and the tip is not attempted again for this pair.
                    SharedPreferencesHelper.put(key, false);
                })
                .subscribe(response -> {
                    if (response.getCode() == 0) {
                        // A getPassMdAt value of 0 or less shows the tip. A positive value, a
                        // non-zero code or an error goes straight to the update check. getData is
                        // assumed non-null on code 0.
                        if (response.getData().getPassMdAt() <= 0) {
                            showOfflineTips();
                        } else {
                            checkSysUpdate();
                        }
                    } else {
                        checkSysUpdate();
                    }
                }, throwable -> {
                    checkSysUpdate();
                }));
    }

    private void checkSysUpdate() {
        // Last step of the chain; it runs only for a logged-in admin, so other users get no
        // upgrade prompt.
        if (!LoginManage.getInstance().isLogin() || !LoginManage.getInstance().getUserInfo().isAdmin()) {
            return;
        }

        DeviceAPI deviceAPI = RetrofitManager.getDeviceRetrofit(DeviceAPI.class);
        compositeDisposable.add(deviceAPI.checkUpgrade()
                .observeOn(AndroidSchedulers.mainThread())
                .subscribeOn(Schedulers.io())
                .subscribe(response -> {
                    if (response.getCode() == 0) {
                        DeviceVersionInfo data = response.getData();
                        if (data != null) {
                            showUpgradeDialog(data);
                        }
                    } else if (response.getCode() == HttpErrorNo.ERROR_UPGRADE_ING) {
                        startActivity(new Intent(this, DeviceUpgradeActivity.class));
                    }
                }, throwable -> {
                    Log.e(TAG, "getSpaceInfo: " + throwable.getMessage());
                }));
    }

    private void showUpgradeDialog(DeviceVersionInfo versionInfo) {
        // The mid and right buttons both open the upgrade screen with isFromMainViews set to true;
        // any other button id does nothing here.
        DeviceUpgradeDialog upgradeDialog = new DeviceUpgradeDialog(this, versionInfo, false);
        upgradeDialog.setOnItemClickListener(new DeviceUpgradeDialog.OnItemClickListener() {
            @Override
            public void onItemClick(Button button) {
                switch (button.getId()) {
                    case R.id.btn_dialog_mid:
                    case R.id.btn_dialog_right: {
                        Intent intent = new Intent(MainActivity.this, DeviceUpgradeActivity.class);
                        intent.putExtra("isFromMainViews", true);
                        startActivity(intent);
                    }
                    break;
                }
            }
        });
    }

    /**
     * Neither back nor a touch outside closes this dialog, so the confirm button is the only way
     * on. It notifies the running service of a device logout when the service exists, then calls
     * gotoDeviceActivity; the check chain stops here.
     */
    private void showNotAdminDialog() {
        new LenovoDialog.Builder(this)
                .title(R.string.tips)
                .content(R.string.tip_not_admin_disk)
                .neutral(R.string.confirm)
                .setCancelable(false)
                .setTouchCancelable(false)
                .onNeutral(new LenovoDialog.SingleButtonCallback() {
                    @Override
                    public void onClick(LenovoDialog dialog, DialogAction which) {
                        dialog.dismiss();
                        FusionService service = MyApplication.getService();
                        if (service != null) {
                            service.notifyDeviceLogout();
                        }
                        gotoDeviceActivity();
                    }
                })
                .show();
    }

    /**
     * Also closes only through its confirm button, which opens the disk format screen with
     * isFromMainViews set to true; no later check in the chain runs from here.
     */
    private void showFormatDialog() {
        new LenovoDialog.Builder(this)
                .title(R.string.tips)
                .content(R.string.tip_admin_format_disk)
                .neutral(R.string.confirm)
                .setCancelable(false)
                .setTouchCancelable(false)
                .onNeutral(new LenovoDialog.SingleButtonCallback() {
                    @Override
                    public void onClick(LenovoDialog dialog, DialogAction which) {
                        dialog.dismiss();
                        Intent intent = new Intent(MainActivity.this, DiskFormatActivity.class);
                        intent.putExtra("isFromMainViews", true);
                        startActivity(intent);
                    }
                })
                .show();
    }
    /**
     * Writes the fields of the device info cached in LoginManage to the file log between separator
     * lines; the code assumes that info is non-null once a user is logged in.
     */
    private void printDeviceInfo() {
        if (!LoginManage.getInstance().isLogin()) {
            return;
        }

        DeviceRespData data = LoginManage.getInstance().getDeviceInfo();

        FileLogger.d("=========================================================");
        FileLogger.d("  Device name:      " + data.getName());
        FileLogger.d("  Device sn:        " + data.getSn());
        FileLogger.d("  Device mac:       " + data.getMac());
        FileLogger.d("  Device version:   " + data.getVersion());
        FileLogger.d("  Device product:   " + data.getProduct());
        FileLogger.d("  Device model:     " + data.getModel());
        FileLogger.d("  Device lanip:     " + data.getLanIp());
        FileLogger.d("  Device wanip:     " + data.getWanIp());
        FileLogger.d("=========================================================");
    }
}
