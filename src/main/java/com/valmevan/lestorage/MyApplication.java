/*
 * Application subclass that, on process start, stores its application context and itself in static
 * fields and hands the context to HttpErrorNo. It then starts file logging, foreground tracking
 * and the PPT manager, and binds FusionService. The binding is asynchronous, so getService yields
 * null until onServiceConnected runs and again after onServiceDisconnected, and callers must check
 * for null.
 */
package com.valmevan.lestorage;

import android.app.Application;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.IBinder;

import com.valmevan.lestorage.constant.Constants;
import com.valmevan.lestorage.constant.HttpErrorNo;
import com.valmevan.lestorage.constant.ProductModels;
import com.valmevan.lestorage.model.ForegroundObserver;
import com.valmevan.lestorage.repository.audioPlayer.music.client.MusicPlayManage;
import com.valmevan.lestorage.repository.audioPlayer.music.model.MusicProvider;
import com.valmevan.lestorage.repository.ppt.PptManager;
import com.valmevan.lestorage.service.FusionService;
import com.valmevan.lestorage.utils.EmptyUtils;
import com.valmevan.lestorage.utils.FileLogger;
import com.orhanobut.logger.Logger;

public class MyApplication extends Application {
    private static final String TAG = "MyApplication";
    private static Context context;
    private static MyApplication INSTANCE = null;
    private static FusionService mService = null;

    public static Context getAppContext() {
        return context;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        context = getApplicationContext();
        // The context must be assigned first, because HttpErrorNo's static field reads
        // getAppContext when that class loads, and this call loads it if nothing did earlier.
        HttpErrorNo.setContext(context);
        INSTANCE = this;
        FileLogger.init(this, Constants.LOG_DIR, ProductModels.PRODUCT_PSSD, 10, 10);
        ForegroundObserver.init(this);
        PptManager.getInstance(this);
        bindService();
    }

    public static MyApplication getInstance() {
        return INSTANCE;
    }

    public static FusionService getService() {
        return mService;
    }

    public void exitPlay() {
        // Exit is skipped while the provider's music list is empty, so nothing is torn down when
        // no playback was set up.
        if (!EmptyUtils.isEmpty(MusicProvider.getInstance().getMusicList())) {
            MusicPlayManage.getInstance(this).exit();
        }
    }

    public void bindService() {
        Intent intent = new Intent(this, FusionService.class);
        // BIND_AUTO_CREATE starts the service if it is not running, and the binder arrives later
        // through mServiceConnection.
        bindService(intent, this.mServiceConnection, Context.BIND_AUTO_CREATE);
    }

    @Override
    public void unbindService(ServiceConnection conn) {
        super.unbindService(conn);
    }

    private ServiceConnection mServiceConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            Logger.i("onServiceConnected");
            // The cast assumes FusionService's onBind returns its ServiceBinder; any other binder
            // type throws ClassCastException here.
            MyApplication.mService = ((FusionService.ServiceBinder) service).getService();
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            Logger.i("onServiceDisconnected");
            MyApplication.mService = null;
        }
    };
}
