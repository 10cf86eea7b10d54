/*
 * Remote-controls a player on a device reached through DeviceAPI, for the media path given in the
 * "path" intent extra. A poll chain keeps the screen in sync: getPlayerInfo fetches the device
 * state and updates the views. If the device is playing a different path, it starts this one;
 * otherwise it schedules itself again 800 ms later on the main Handler. Each command clears any
 * pending poll first and re-polls through handleControlResult when it ends, except "stop", which
 * closes the screen. onPause clears the chain and onResume starts it again. Positions and
 * durations are shown as seconds.
 */
package com.valmevan.lestorage.ui.media;

import android.os.Bundle;
import android.os.Handler;
import android.text.format.DateUtils;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.SeekBar;
import android.widget.TextView;

import com.gyf.immersionbar.ImmersionBar;
import com.valmevan.lestorage.R;
import com.valmevan.lestorage.constant.HttpErrorNo;
import com.valmevan.lestorage.model.device.api.DeviceAPI;
import com.valmevan.lestorage.model.device.bean.PlayerInfo;
import com.valmevan.lestorage.repository.Retrofit.RetrofitManager;
import com.valmevan.lestorage.ui.BaseActivity;
import com.valmevan.lestorage.utils.EmptyUtils;
import com.valmevan.lestorage.widget.toast.ToastHelper;

import io.reactivex.rxjava3.android.schedulers.AndroidSchedulers;
import io.reactivex.rxjava3.schedulers.Schedulers;

import java.util.HashMap;
import java.util.Map;

public class RemoteControlActivity extends BaseActivity implements View.OnClickListener {

    private final String TAG = RemoteControlActivity.class.getSimpleName();
    private TextView tvName;
    private TextView tvStatus;
    private TextView tvDuration;
    private TextView tvPosition;
    private SeekBar videoSeekBar;
    private SeekBar volumeSeekBar;

    private String mPath;
    /**
     * Built on the main thread. clearTask empties every callback on it, not just the poll
     * runnable.
     */
    private Handler handler = new Handler();
    private Runnable runnable;
    /**
     * Holds the last successful state and stays null until one arrives. The right key needs it for
     * the duration cap.
     */
    private PlayerInfo mPlayerInfo;

    private Button btnHome;
    private Button btnExit;
    private Button btnUp;
    private Button btnDown;
    private Button btnLeft;
    private Button btnRight;
    private Button btnCenter;
    private Button btnVolume;
    private Button btnList;
    private Button btnSubtitle;
    private Button btnSpeed;
    private Button btnTrack;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        mPath = getIntent().getStringExtra("path");
        ImmersionBar.with(this)
                .statusBarDarkFont(false)
                .statusBarColor(R.color.black)
                .fitsSystemWindows(true)
                .fullScreen(true)
                .init();
        setContentView(R.layout.activity_remote_control_layout);
        initView();
        initTask();
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Pending polls are cleared before fetching, so resuming cannot leave two chains running.
        clearTask();
        getPlayerInfo();
    }

    @Override
    protected void onPause() {
        super.onPause();
        clearTask();
    }

    private void initTask(){
        // Each poll result schedules the next one, which turns this single runnable into a
        // repeating chain.
        runnable = this::getPlayerInfo;
    }

    private void startTask(){
        dismissLoading();
        // Each poll follows 800 ms after the previous response is handled, not on a fixed clock.
        handler.postDelayed(runnable, 800);
    }

    private void clearTask(){
        handler.removeCallbacksAndMessages(null);
    }

    private void initView() {
        tvName = $(R.id.tv_play_name);
        tvStatus = $(R.id.tv_play_status);
        tvPosition = $(R.id.tv_position);
        tvDuration = $(R.id.tv_duration);

        videoSeekBar = $(R.id.seekbar_video);
        videoSeekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                // The value is formatted as seconds: 125 shows as 2:05.
                tvPosition.setText(DateUtils.formatElapsedTime(progress));
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {
                // Polling pauses while dragging so device updates do not move the thumb. The
                // seek's completion restarts it.
                clearTask();
            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {
                Map<String, Object> map = new HashMap<>();
                // The dragged value is sent in the bar's own units. The seek then re-polls through
                // handleControlResult.
                map.put("position", seekBar.getProgress());
                seekPlay("seek", map);
            }
        });
        volumeSeekBar = $(R.id.seekbar_volume);
        volumeSeekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {

            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {

            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {
                Map<String, Object> map = new HashMap<>();
                map.put("volume", seekBar.getProgress());
                volumePlay("volume", map);
            }
        });

        btnHome = $(R.id.btn_key_home,this);
        btnExit = $(R.id.btn_key_exit,this);
        btnUp = $(R.id.btn_key_up,this);
        btnDown = $(R.id.btn_key_down,this);
        btnLeft = $(R.id.btn_key_left,this);
        btnRight = $(R.id.btn_key_right,this);
        btnCenter = $(R.id.btn_key_center,this);
        btnVolume = $(R.id.btn_key_volume,this);

        btnList = $(R.id.btn_list,this);
        btnSubtitle = $(R.id.btn_subtitle,this);
        btnTrack = $(R.id.btn_track,this);
        btnSpeed = $(R.id.btn_speed,this);
    }

    private void updateViews(final PlayerInfo playerInfo) {
        if(playerInfo != null){
            // The caller already observes on the main thread, so this runs at once. The wrapper
            // only guarantees the UI thread.
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    mPlayerInfo = playerInfo;
                    // A status of 1 is treated as playing, and that selected state makes the next
                    // center tap send "pause".
                    btnCenter.setSelected(playerInfo.getStatus() == 1);
                    btnVolume.setSelected(playerInfo.isMute());
                    int position = (int) playerInfo.getPosition();
                    int duration = (int) playerInfo.getDuration();
                    tvStatus.setText(playerInfo.getStatusInfo());
                    tvName.setText(playerInfo.getName());
                    tvPosition.setText(DateUtils.formatElapsedTime(position));
                    tvDuration.setText(DateUtils.formatElapsedTime(duration));
                    // The max is set before the progress because SeekBar clamps progress to the
                    // current max. A longer new duration would otherwise cut the position off.
                    videoSeekBar.setMax(duration);
                    videoSeekBar.setProgress(position);
                    volumeSeekBar.setProgress(playerInfo.getVolume());
                }
            });
        }
    }

    private void getPlayerInfo() {
        DeviceAPI api = RetrofitManager.getDeviceRetrofit(DeviceAPI.class);
        compositeDisposable.add(api.getPlayerState().subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(baseResponse -> {
                    // Code 0 means success. A non-zero code or null data just schedules the next
                    // poll.
                    if(baseResponse.getCode() == 0){
                        PlayerInfo data = baseResponse.getData();
                        updateViews(data);
                        if(data != null){
                            String path = data.getPath();
                            // If the path differs, the requested path is started, and
                            // startHdmiPlay's doFinally resumes polling instead of startTask here.
                            if(!mPath.equalsIgnoreCase(path)){
                                startHdmiPlay(mPath);
                            }else{
                                startTask();
                            }
                        }else{
                            startTask();
                        }
                    }else{
                        startTask();
                    }
                }, throwable -> Log.d(TAG, String.valueOf(throwable.getMessage()))));
    }

    private void startHdmiPlay(String path) {
        // An empty path returns before the loading dialog or any new poll.
        if(EmptyUtils.isEmpty(path)){
            return;
        }
        //开始播放
        showLoading(R.string.loading,false);

        Map<String,Object> params = new HashMap<>();
        params.put("path", path);
        DeviceAPI api = RetrofitManager.getDeviceRetrofit(DeviceAPI.class);
        compositeDisposable.add(api.startPlayer(params).subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .doFinally(() -> {
                    dismissLoading();
                    startTask();
                })
                .subscribe(baseResponse -> {
                    if(baseResponse.getCode() != 0){
                        // Non-zero codes are shown as a toast with text from
                        // HttpErrorNo.getErrorMsg, which takes the code and the server message.
                        ToastHelper.showToast(HttpErrorNo.getErrorMsg(baseResponse.getCode(),baseResponse.getMsg()));
                    }
                }, throwable -> ToastHelper.showToast(throwable.getMessage())));
    }

    private void handleControlResult(String cmd){
        // Only "stop" closes the screen. Every other command name re-polls to refresh the state.
        if("stop".equals(cmd)){
            dismissLoading();
            finish();
        }else{
            getPlayerInfo();
        }
    }

    /**
     * 播放控制
     */
    private void controlPlay(String cmd,boolean restart) {
        // With restart false, completion goes through handleControlResult. With restart true, a
        // successful response restarts playback of mPath, which resumes polling through
        // startHdmiPlay.
        clearTask();

        Map<String,Object> params = new HashMap<>();
        params.put("cmd", cmd);
        DeviceAPI api = RetrofitManager.getDeviceRetrofit(DeviceAPI.class);
        compositeDisposable.add(api.controlPlayer(params).subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .doFinally(() -> {
                    dismissLoading();
                    if(!restart){
                        handleControlResult(cmd);
                    }
                })
                .subscribe(baseResponse -> {
                    Log.d(TAG,"controlPlay: baseResponse is " + baseResponse);
                    if(baseResponse.getCode() != 0){
                        ToastHelper.showToast(HttpErrorNo.getErrorMsg(baseResponse.getCode(),baseResponse.getMsg()));
                    }else{
                        if(restart){
                            startHdmiPlay(mPath);

                        }
                    }
                }, throwable -> {
                    Log.d(TAG,String.valueOf(throwable.getMessage()));
                }));
    }

    private void seekPlay(String cmd, Map<String, Object> params) {
        clearTask();

        // Seeks show a loading dialog, while the volume and mute calls do not.
        showLoading(R.string.loading,false);

        DeviceAPI api = RetrofitManager.getDeviceRetrofit(DeviceAPI.class);
        compositeDisposable.add(api.seekPlayer(params).subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .doFinally(() -> {
                    dismissLoading();
                    handleControlResult(cmd);
                })
                .subscribe(baseResponse -> {
                    if(baseResponse.getCode() != 0){
                        ToastHelper.showToast(HttpErrorNo.getErrorMsg(baseResponse.getCode(),baseResponse.getMsg()));
                    }
                }, throwable -> {
                    Log.d(TAG,String.valueOf(throwable.getMessage()));
                }));
    }

    private void volumePlay(String cmd, Map<String, Object> params) {
        clearTask();
        DeviceAPI api = RetrofitManager.getDeviceRetrofit(DeviceAPI.class);
        compositeDisposable.add(api.volumePlayer(params).subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .doFinally(() -> {
                    handleControlResult(cmd);
                })
                .subscribe(baseResponse -> {
                    if(baseResponse.getCode() != 0){
                        ToastHelper.showToast(HttpErrorNo.getErrorMsg(baseResponse.getCode(),baseResponse.getMsg()));
                    }
                }, throwable -> {
                    Log.d(TAG,String.valueOf(throwable.getMessage()));
                }));
    }

    /**
     * The request body carries "on" or "off". The cmd argument ("mute" or "unmute") only picks
     * what handleControlResult does, which here is a re-poll.
     */
    private void multiVolumePlay(String cmd, Map<String, Object> params) {
        clearTask();
        DeviceAPI api = RetrofitManager.getDeviceRetrofit(DeviceAPI.class);
        compositeDisposable.add(api.mutePlayer(params).subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .doFinally(() -> {
                    handleControlResult(cmd);
                })
                .subscribe(baseResponse -> {
                    if(baseResponse.getCode() != 0){
                        ToastHelper.showToast(HttpErrorNo.getErrorMsg(baseResponse.getCode(),baseResponse.getMsg()));
                    }
                }, throwable -> {
                    Log.d(TAG,String.valueOf(throwable.getMessage()));
                }));
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()){
            case R.id.btn_key_home:
                clearTask();
                // This leaves the screen without telling the device to stop.
                finish();
                break;
            case R.id.btn_key_exit:
                clearTask();
                // handleControlResult("stop") runs from doFinally, so the screen closes even if
                // the stop request fails.
                controlPlay("stop",false);
                break;
            case R.id.btn_key_left:
                Map<String, Object> params = new HashMap<>();
                int cur = videoSeekBar.getProgress();
                // The position steps back 5 and is floored at 0: progress 3 gives 0.
                cur = Math.max(0, cur - 5);
                params.put("position", cur);
                seekPlay("seek", params);
                break;
            case R.id.btn_key_center:
                // The selected state comes from the last poll (status 1), so a playing device gets
                // "pause" and any other status gets "resume".
                if(btnCenter.isSelected()){
                    controlPlay("pause",false);
                }else{
                    controlPlay("resume",false);
                }
                break;
            case R.id.btn_key_right:
                if(mPlayerInfo == null){
                    break;
                }
                Map<String, Object> rightParams = new HashMap<>();
                // The position steps forward 5 and is capped at the duration: progress 118 with
                // duration 120 gives 120.
                rightParams.put("position", Math.min(videoSeekBar.getProgress() + 5, mPlayerInfo.getDuration()));
                seekPlay("seek", rightParams);
                break;
            case R.id.btn_key_volume:
                // A selected button means the last poll reported muted, so "off" is sent to
                // unmute. Otherwise "on" is sent to mute.
                if(btnVolume.isSelected()){
                    Map<String, Object> params1 = new HashMap<>();
                    params1.put("cmd", "off");
                    multiVolumePlay("unmute", params1);
                }else{
                    Map<String, Object> params1 = new HashMap<>();
                    params1.put("cmd", "on");
                    multiVolumePlay("mute", params1);
                }
                break;
            default:
                break;
        }
    }
}
