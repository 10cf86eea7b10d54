/*
 * Plays one device-hosted file in a Media3 ExoPlayer, with custom overlay controls and swipe
 * gestures on the root layout. A sticky EventFileMsg, received when the activity registers with
 * EventBus in onCreate, supplies the file; its path, the login session and the device URL form the
 * stream URL, which onResume hands to initializePlayer. The player listener turns ExoPlayer states
 * into playState, and the state icon, double tap, control hiding and drag seeking all read it. A
 * background UiThread posts MSG_REFRESH_UI once a second to the main-thread handler, which redraws
 * the seek bar, and a Timer posts MSG_REFRESH_CONTROL_VIEW three seconds after a touch ends to
 * hide the controls. The HDMI button asks the device for its TV link state and may open the
 * remote-control screen.
 */
package com.valmevan.lestorage.ui.media;

import android.annotation.SuppressLint;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.media.AudioAttributes;
import android.media.AudioFocusRequest;
import android.media.AudioManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.provider.Settings;
import android.util.Log;
import android.view.GestureDetector;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.SeekBar;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.media3.common.MediaItem;
import androidx.media3.common.PlaybackException;
import androidx.media3.common.Player;
import androidx.media3.exoplayer.ExoPlayer;
import androidx.media3.ui.PlayerView;

import com.alvoza.midialog.DialogAction;
import com.alvoza.midialog.DialogGravity;
import com.alvoza.midialog.LenovoDialog;
import com.gyf.immersionbar.BarHide;
import com.gyf.immersionbar.ImmersionBar;
import com.valmevan.lestorage.R;
import com.valmevan.lestorage.constant.DeviceURLs;
import com.valmevan.lestorage.model.LoginManage;
import com.valmevan.lestorage.model.device.api.DeviceAPI;
import com.valmevan.lestorage.model.device.bean.EventFileMsg;
import com.valmevan.lestorage.model.device.bean.OneOSFile;
import com.valmevan.lestorage.repository.Retrofit.RetrofitManager;
import com.valmevan.lestorage.repository.database.SharedPreferencesHelper;
import com.valmevan.lestorage.ui.BaseActivity;
import com.valmevan.lestorage.utils.ScreenUtils;
import com.valmevan.lestorage.utils.Utils;
import com.valmevan.lestorage.widget.dialog.NoHdmiDialog;

import io.reactivex.rxjava3.android.schedulers.AndroidSchedulers;
import io.reactivex.rxjava3.schedulers.Schedulers;

import java.util.Timer;
import java.util.TimerTask;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;
import org.json.JSONObject;

/**
 * 音视频使用android media3
 */
public class Media3PlayerActivity extends BaseActivity implements View.OnTouchListener,
        View.OnClickListener {

    private final static String TAG = Media3PlayerActivity.class.getSimpleName();
    /**
     * File taken from the sticky event; its path rebuilds the URL in startPlayAgain and is passed
     * on to the remote-control screen.
     */
    private OneOSFile mOneFile;
    /**
     * Stream URL built from the device URL, session and file path; initializePlayer reads it when
     * it creates the only media item, and startPlayAgain rebuilds it.
     */
    private String url;
    private String title;
    private PlayerView playerView;
    private ExoPlayer exoPlayer;
    /**
     * Changed only by the back and full-screen buttons, not by onConfigurationChanged; the
     * brightness/volume split also reads it to pick which screen dimension counts as the width.
     */
    private boolean isFullScreen = false;
    /**
     * Last position sampled by updateProgressBar once a second; startPlayAgain resumes from it, so
     * a retry before any refresh has run starts at 0.
     */
    private long playPosition;
    private TextView titleTv;
    private LinearLayout bottomLayout, stateLayout, retryLayout;
    private RelativeLayout topLayout;
    private SeekBar progressBar;
    private TextView positionTv, durationTv, retryTv;
    private ImageView fullScreenIv, stateIv, hdmiIv;

    /**
     * Handler message codes: MSG_REFRESH_UI comes from UiThread, MSG_REFRESH_CONTROL_VIEW from the
     * dismiss timer.
     */
    private final static int MSG_REFRESH_UI = 10;
    private final static int MSG_REFRESH_CONTROL_VIEW = 11;

    /**
     * Screen-side playback states, set only by the player listener; STATE_NORMAL is set on READY
     * and onClick treats it like STATE_PAUSE.
     */
    private final static int STATE_IDLE = -1;
    private final static int STATE_NORMAL = 0;
    private final static int STATE_PREPARING = 1;
    private final static int STATE_PLAYING = 2;
    private final static int STATE_PAUSE = 3;
    private final static int STATE_AUTO_COMPLETE = 4;
    private final static int STATE_ERROR = 5;
    private int playState;

    protected AudioManager mAudioManager;

    /**
     * Handed to every focus request; it does nothing with focus changes, so a focus loss does not
     * pause the player.
     */
    private static AudioManager.OnAudioFocusChangeListener onAudioFocusChangeListener = focusChange -> {//监听焦点变化
    };

    /**
     * Current refresh thread, or null when none runs; startRefreshUiThread replaces it when it is
     * null or has ended.
     */
    private UiThread mThread = null;
    /**
     * Built with no Looper argument in a field initializer, so it binds to the looper of the
     * thread that creates the activity, the main thread; messages sent from UiThread and the Timer
     * thread are handled there, where views may be changed.
     */
    final Handler handler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            if (msg.what == MSG_REFRESH_UI) {
                try {
                    // Anything thrown while the player is read is printed instead of leaving
                    // handleMessage.
                    updateProgressBar();
                } catch (Exception e) {
                    e.printStackTrace();
                }
            } else if (msg.what == MSG_REFRESH_CONTROL_VIEW) {
                // Hides the three control groups together; the single-tap handler shows them again
                // and uses bottomLayout's visibility to decide which way to toggle.
                bottomLayout.setVisibility(View.GONE);
                topLayout.setVisibility(View.GONE);
                stateLayout.setVisibility(View.GONE);
            }
            super.handleMessage(msg);
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_media3_player);
        ImmersionBar.with(this).transparentBar().transparentNavigationBar()
                .hideBar(BarHide.FLAG_HIDE_BAR).init();
        // Views are looked up before registering, because registering can deliver the sticky event
        // at once and receiveMessage writes to titleTv.
        initViews();

        EventBus.getDefault().register(this);
        initGesture();
    }

    /**
     * Sticky, so an event posted before this activity existed is still delivered on registration.
     * If the event or its file is null, url and the title stay unset.
     */
    @Subscribe(sticky = true, threadMode = ThreadMode.MAIN)
    public void receiveMessage(EventFileMsg event) {
        if (event != null) {
            mOneFile = event.getFile();
            if (mOneFile != null) {
                // Session and device URL are read at the moment the event arrives; startPlayAgain
                // reads them again later.
                String session = LoginManage.getInstance().getUserInfo().getSession();
                String url_host = LoginManage.getInstance().getDeviceInfo().getDeviceUrl();
                url = DeviceURLs.genOpenUrl(url_host, session, mOneFile.getPath());

                title = mOneFile.getName();
                titleTv.setText(title);
            }
        }
    }

    /**
     * Pauses the player and its view and only pauses the refresh thread, so onResume can wake the
     * same thread instead of starting a new one.
     */
    @Override
    protected void onPause() {
        super.onPause();
        Log.d(TAG, "onPause");
        if (exoPlayer != null) {
            exoPlayer.pause();
        }
        if (playerView != null){
            playerView.onPause();
        }
        pauseRefreshUiThread();
    }

    @Override
    protected void onResume() {
        super.onResume();
        // The player is built only while it is null; it is released only in onDestroy, so this
        // runs once and later resumes do not restart playback that onPause stopped.
        if (exoPlayer == null){
            initializePlayer();
        }
        if (playerView != null){
            playerView.onResume();
        }
        // Wakes the paused refresh thread; if it was stopped and nulled, nothing happens here, and
        // a new one starts on the next READY or touch-up.
        resumeRefreshUiThread();
    }

    @Override
    public void onStop() {
        super.onStop();
    }

    @Override
    protected void onDestroy() {
        // Cancels the hide timer and stops the refresh thread before releasing the player, so no
        // later message reaches a released player.
        cancelDismissControlViewTimer();
        stopRefreshUiThread();
        releasePlayer();
        super.onDestroy();
        if (EventBus.getDefault().isRegistered(this)) {
            // removeAllStickyEvents clears every sticky event in the default bus, of any type, not
            // only EventFileMsg.
            EventBus.getDefault().removeAllStickyEvents();
            EventBus.getDefault().unregister(this);
        }
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        // Landscape calls enterFullScreen and portrait calls exitFullScreen; isFullScreen is left
        // as it was.
        if (newConfig.orientation == Configuration.ORIENTATION_LANDSCAPE) { // 横竖屏监听
            enterFullScreen();
        } else if (newConfig.orientation == Configuration.ORIENTATION_PORTRAIT) {
            exitFullScreen();
        }
    }

    @Override
    public void onClick(View v) {
        // Back leaves full screen instead of finishing when isFullScreen is set; the full-screen
        // button flips isFullScreen after changing the layout.
        int id = v.getId();
        if (id == R.id.iv_onback){
            if (isFullScreen){
                exitFullScreen();
                isFullScreen = false;
            }else {
                finish();
            }
        }else if (id == R.id.tv_retry){
            startPlayAgain();
        }else if (id == R.id.iv_fullscreen){
            if (isFullScreen){
                exitFullScreen();
            }else {
                enterFullScreen();
            }
            isFullScreen = !isFullScreen;
        }else if (id == R.id.iv_state){
            Log.d(TAG, "onClick:playState is  " + playState);
            // State icon: PAUSE and NORMAL resume, AUTO_COMPLETE reloads through startPlayAgain,
            // and every other state (PLAYING, PREPARING, IDLE, ERROR) calls pause.
            if (playState == STATE_PAUSE || playState == STATE_NORMAL){ //继续播放
                exoPlayer.play();
            }else if (playState == STATE_AUTO_COMPLETE){  //重新播放
                startPlayAgain();
            }else {   //暂停
                exoPlayer.pause();
            }
        }else if (id == R.id.iv_hdmi){
            getHdmiStatus();
        }
    }

    private void initViews(){
        // Screen size is read once here and used as the divisor for all gesture scaling; it is not
        // read again after rotation.
        mScreenWidth = getResources().getDisplayMetrics().widthPixels;
        mScreenHeight = getResources().getDisplayMetrics().heightPixels;

        RelativeLayout layout = findViewById(R.id.layout_root);
        // onTouch always returns true, so this layout takes every touch sequence and also feeds it
        // to the gesture detector.
        layout.setOnTouchListener(this);

        retryLayout = findViewById(R.id.retry_layout);
        retryTv = findViewById(R.id.tv_retry);
        retryTv.setOnClickListener(this);

        bottomLayout = findViewById(R.id.layout_bottom);
        topLayout = findViewById(R.id.layout_top);
        stateLayout = findViewById(R.id.layout_state);
        stateIv = findViewById(R.id.iv_state);
        stateIv.setOnClickListener(this);
        titleTv = findViewById(R.id.tv_title);
        ImageView backIv = findViewById(R.id.iv_onback);
        backIv.setOnClickListener(this);
        playerView = findViewById(R.id.play_view);

        positionTv = findViewById(R.id.tv_position);
        durationTv = findViewById(R.id.tv_duration);
        fullScreenIv = findViewById(R.id.iv_fullscreen);
        fullScreenIv.setOnClickListener(this);
        hdmiIv = findViewById(R.id.iv_hdmi);
        hdmiIv.setOnClickListener(this);
        progressBar = findViewById(R.id.bottom_seek_progress);
        progressBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                // Only user drags seek, so the setProgress calls from updateProgressBar and
                // touchActionUp do not loop back into a seek.
                if (fromUser) {
                    long duration = exoPlayer.getDuration();
                    // Progress is treated as a percentage of the duration: with 600000 ms and
                    // progress 25, newPosition = 600000 * 25 / 100 = 150000 ms.
                    long newPosition = (duration * progress) / 100L;
                    positionTv.setText(Utils.stringForTime(newPosition));

                    exoPlayer.seekTo(newPosition);
                }
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {
                // Holding the seek bar cancels the hide timer so the controls stay up; releasing
                // it starts the three-second countdown again.
                cancelDismissControlViewTimer();
            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {
                startDismissControlViewTimer();
            }
        });
    }

    private void initGesture(){
        // onSingleTapConfirmed fires only once a second tap is ruled out, so a double tap toggles
        // play without also toggling the controls.
        gestureDetector = new GestureDetector(this, new GestureDetector.SimpleOnGestureListener(){
            @Override
            public boolean onSingleTapConfirmed(@NonNull MotionEvent e) {
                //显示隐藏布局
                if (bottomLayout.getVisibility() == View.GONE){
                    bottomLayout.setVisibility(View.VISIBLE);
                    topLayout.setVisibility(View.VISIBLE);
                    stateLayout.setVisibility(View.VISIBLE);
                }else {
                    bottomLayout.setVisibility(View.GONE);
                    topLayout.setVisibility(View.GONE);
                    stateLayout.setVisibility(View.GONE);
                }
                return super.onSingleTapConfirmed(e);
            }

            @Override
            public boolean onDoubleTap(@NonNull MotionEvent e) {
                // Double tap pauses only from STATE_PLAYING; from any other state it calls play.
                if (playState == STATE_PLAYING){
                    exoPlayer.pause();
                }else {
                    exoPlayer.play();
                }
                return super.onDoubleTap(e);
            }
        });
    }

    /**
     * Builds the player once, attaches the state listener, binds it to the view and queues a
     * single media item from url; prepare and play then start loading.
     */
    private void initializePlayer() {
        if (exoPlayer == null) {
            exoPlayer = new ExoPlayer.Builder(this).build();
            exoPlayer.addListener(new Player.Listener() {
                @Override
                public void onPlaybackStateChanged(int playbackState) {
                    Log.d(TAG, "onPlaybackStateChanged: ======" + playbackState);
                    Player.Listener.super.onPlaybackStateChanged(playbackState);
                    // Buffering hides the retry layout, since it is also how a retry through
                    // startPlayAgain starts, and asks for audio focus.
                    if (playbackState == Player.STATE_BUFFERING) { //缓冲开始
                        playState = STATE_PREPARING;
                        retryLayout.setVisibility(View.GONE);
                        requestAudioFocus();
                    } else if (playbackState == Player.STATE_READY) { //缓冲结束
                        requestAudioFocus();
                        // On READY the duration is shown, the refresh thread is started (a no-op
                        // if one is alive) and focus is asked for again.
                        long duration = exoPlayer.getDuration();
                        durationTv.setText(Utils.stringForTime(duration));
                        startRefreshUiThread();
                        playState = STATE_NORMAL;
                    }else if (playbackState == Player.STATE_ENDED){ //播放结束
                        // On end the icon becomes restart and refreshing stops; onIsPlayingChanged
                        // then keeps STATE_AUTO_COMPLETE instead of switching to pause.
                        playState = STATE_AUTO_COMPLETE;
                        stateIv.setImageResource(R.drawable.video_status_restart);
                        stopRefreshUiThread();

                    }else if (playbackState == Player.STATE_IDLE){ //播放器空闲
                        // STATE_ERROR is kept when the player goes idle, so onIsPlayingChanged and
                        // the gesture code still see the error.
                        if (playState != STATE_ERROR) {
                            playState = STATE_IDLE;
                        }
                        stopRefreshUiThread();
                    }
                }

                @Override
                public void onIsPlayingChanged(boolean isPlaying) { //播放状态监听
                    Log.d(TAG, "onIsPlayingChanged: ======" + isPlaying);
                    if (isPlaying) {
                        playState = STATE_PLAYING;
                        stateIv.setImageResource(R.drawable.video_status_pause);
                    } else {
                        // Not playing means pause unless the clip ended or failed, so the restart
                        // icon and error state are not overwritten.
                        if (playState != STATE_ERROR && playState != STATE_AUTO_COMPLETE){
                            playState = STATE_PAUSE;
                            stateIv.setImageResource(R.drawable.video_status_play);
                        }
                    }
                    Player.Listener.super.onIsPlayingChanged(isPlaying);
                }

                @Override
                public void onPlayerError(@NonNull PlaybackException error) {
                    Player.Listener.super.onPlayerError(error);
                    // Shows the retry layout; it is hidden again when buffering starts.
                    playState = STATE_ERROR;
                    retryLayout.setVisibility(View.VISIBLE);
                }
            });
            playerView.setPlayer(exoPlayer);
            MediaItem mediaItem = MediaItem.fromUri(url);
            exoPlayer.addMediaItem(mediaItem);
        }
        exoPlayer.prepare();
        exoPlayer.play();
    }

    private void releasePlayer() {
        // Called only from onDestroy. Clearing the handler afterwards drops any queued refresh or
        // hide message that would read the released player or hidden views.
        exoPlayer.release();
        exoPlayer = null;
        playerView.setPlayer(null);
        stopRefreshUiThread();
        handler.removeCallbacksAndMessages(null);
    }

    private void startPlayAgain(){
        // Rebuilds the URL with the current session instead of reusing url, replaces the media
        // item and seeks to the last sampled position before preparing again.
        String session = LoginManage.getInstance().getUserInfo().getSession();
        String url_host = LoginManage.getInstance().getDeviceInfo().getDeviceUrl();
        if (playPosition >= 0) {
            url = DeviceURLs.genOpenUrl(url_host, session, mOneFile.getPath());
            MediaItem mediaItem = MediaItem.fromUri(url);
            exoPlayer.setMediaItem(mediaItem);
            exoPlayer.seekTo((int) playPosition);
            exoPlayer.prepare();
            exoPlayer.play();
        }
    }

    private void enterFullScreen() {
        Log.d(TAG, "enterFullScreen");
        // Forces landscape and stretches the player view to its parent; the icon switches to
        // shrink.
        setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
        RelativeLayout.LayoutParams layoutParams = (RelativeLayout.LayoutParams) playerView.getLayoutParams();
        layoutParams.width = ViewGroup.LayoutParams.MATCH_PARENT;
        layoutParams.height = ViewGroup.LayoutParams.MATCH_PARENT;
        playerView.setLayoutParams(layoutParams);
        fullScreenIv.setImageDrawable(getDrawable(R.drawable.video_shrink));
    }

    private void exitFullScreen() {
        Log.d(TAG, "exitFullScreen");
        // Clears the window full-screen flag and forces portrait; the player view's layout params
        // are not changed here.
        getWindow().clearFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
        setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        fullScreenIv.setImageDrawable(getDrawable(R.drawable.video_enlarge));
    }

    /**
     * Asks for media audio focus on each BUFFERING and READY; the AudioManager fetched here is
     * also the one the volume gesture reads, so that gesture relies on this having run.
     */
    private void requestAudioFocus(){
        if (mAudioManager == null){
            mAudioManager = (AudioManager) getSystemService(Context.AUDIO_SERVICE);
        }
        AudioAttributes audioAttributes = new AudioAttributes.Builder()
                .setUsage(AudioAttributes.USAGE_MEDIA)
                .setContentType(AudioAttributes.CONTENT_TYPE_MUSIC)
                .build();
        AudioFocusRequest focusRequest =
                new AudioFocusRequest.Builder(AudioManager.AUDIOFOCUS_GAIN)
                        .setAudioAttributes(audioAttributes)
                        .setAcceptsDelayedFocusGain(true)
                        .setOnAudioFocusChangeListener(onAudioFocusChangeListener)
                        .build();
        int res = mAudioManager.requestAudioFocus(focusRequest);
        // A denied or delayed grant is only logged; playback goes on either way.
        if (res != AudioManager.AUDIOFOCUS_REQUEST_GRANTED) {
            Log.e(TAG, "Audio focus request not granted");
        }
    }

    /**
     * Static, so the timer is shared by all instances of this activity; a new Timer is made each
     * start because a cancelled Timer cannot schedule again.
     */
    private static Timer DISMISS_CONTROL_VIEW_TIMER;
    private GestureDetector gestureDetector;
    private DismissControlViewTimerTask mDismissControlViewTimerTask;

    private void dismissControlView() {
        // Runs on the Timer thread and only posts a message; controls stay visible in NORMAL,
        // ERROR and AUTO_COMPLETE and hide in IDLE, PREPARING, PLAYING and PAUSE.
        if (playState != STATE_NORMAL && playState != STATE_ERROR && playState != STATE_AUTO_COMPLETE) {
            try {
                Message msg = new Message();
                msg.what = MSG_REFRESH_CONTROL_VIEW;
                handler.sendMessage(msg);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    private void startDismissControlViewTimer() {
        // Cancelling first leaves at most one pending hide, three seconds after the latest call.
        cancelDismissControlViewTimer();
        DISMISS_CONTROL_VIEW_TIMER = new Timer();
        mDismissControlViewTimerTask = new DismissControlViewTimerTask();
        DISMISS_CONTROL_VIEW_TIMER.schedule(mDismissControlViewTimerTask, 3000);
    }

    private void cancelDismissControlViewTimer() {
        if (DISMISS_CONTROL_VIEW_TIMER != null) {
            DISMISS_CONTROL_VIEW_TIMER.cancel();
        }
        if (mDismissControlViewTimerTask != null) {
            mDismissControlViewTimerTask.cancel();
        }
    }

    /**
     * Timer task whose only job is to call dismissControlView after the delay.
     */
    private class DismissControlViewTimerTask extends TimerTask {
        @Override
        public void run() {
            dismissControlView();
        }
    }

    /**
     * Gesture state for one touch: the down point, which one of three modes the drag locked into,
     * and the position, volume or brightness at that moment.
     */
    private float mDownX;
    private float mDownY;
    private boolean mChangePosition;
    private boolean mChangeVolume;
    private boolean mChangeBrightness;
    private long mGestureDownPosition;
    private float mGestureDownBrightness;
    private int mGestureDownVolume;
    private long mSeekTimePosition;

    private int mScreenWidth;
    private int mScreenHeight;
    /**
     * Pixels a finger must move on either axis before a drag chooses a mode.
     */
    private static final int THRESHOLD = 80;
    /**
     * Divisor for drag seeking; at 1 a full screen width spans the whole clip, and touchActionMove
     * resets it to 1 if it is not positive.
     */
    private static float PROGRESS_DRAG_RATE = 1;
    private Dialog mProgressDialog;
    private Dialog mVolumeDialog;
    private ProgressBar mDialogVolumeBar;
    private TextView mDialogVolumeTv;
    private ImageView mDialogVolumeIv;
    private Dialog mBrightnessDialog;
    private ProgressBar mDialogBrightnessBar;
    private TextView mDialogBrightnessTv;
    private ProgressBar mDialogProgressBar;
    private TextView mDialogSeekTimeTv;
    private TextView mDialogTotalTimeTv;
    private ImageView mDialogProgressIv;

    @SuppressLint("ClickableViewAccessibility")
    @Override
    public boolean onTouch(View v, MotionEvent event) {
        float x = event.getX();
        float y = event.getY();
        int id = v.getId();
        // UP ends the drag and starts the hide timer; DOWN cancels the timer and records the
        // origin; MOVE drives the chosen mode.
        if (id == R.id.layout_root){
            switch (event.getAction()) {
                case MotionEvent.ACTION_UP:
                    touchActionUp();
                    startDismissControlViewTimer();
                    break;
                case MotionEvent.ACTION_DOWN:
                    cancelDismissControlViewTimer();
                    touchActionDown(x, y);
                    break;
                case MotionEvent.ACTION_MOVE:
                    touchActionMove(x, y);
                    break;
            }
            gestureDetector.onTouchEvent(event);
        }
        return true;
    }

    private void touchActionUp() {
        // Dialogs close first; a drag seek is applied only here on finger up, and progress uses a
        // divisor of 1 when the duration is 0. Example: 150000 ms into 600000 ms gives 150000 *
        // 100 / 600000 = 25.
        dismissProgressDialog();
        dismissVolumeDialog();
        dismissBrightnessDialog();
        if (mChangePosition) {
            exoPlayer.seekTo(mSeekTimePosition);
            long duration = exoPlayer.getDuration();
            int progress = (int) (mSeekTimePosition * 100 / (duration == 0 ? 1 : duration));
            progressBar.setProgress(progress);
        }

        // Restarts the refresh that a drag stopped; after a plain tap the thread is still alive
        // and this is a no-op.
        startRefreshUiThread();
    }

    private void touchActionMove(float x, float y) {
        float deltaX = x - mDownX;
        float deltaY = y - mDownY;
        float absDeltaX = Math.abs(deltaX);
        float absDeltaY = Math.abs(deltaY);
        // 按下点超出屏幕宽度或位于状态栏区域时不处理滑动
        if ((mDownX > ScreenUtils.getScreenWidth())
                || (mDownY < ScreenUtils.getStatusBarHeight(this))) {
            return;
        }

        // A mode is chosen once per touch, on the first move beyond THRESHOLD on either axis, and
        // then kept until the next DOWN.
        if (!mChangePosition && !mChangeVolume && !mChangeBrightness) {
            if (absDeltaX > THRESHOLD || absDeltaY > THRESHOLD) {
                // Refreshing stops so the seek bar and position text are not redrawn while
                // dragging; touchActionUp restarts it.
                stopRefreshUiThread();
                // Horizontal wins whenever it passes the threshold, even if the vertical move is
                // larger: dx 90 and dy 200 chooses seeking. Vertical modes need dx under 80.
                if (absDeltaX >= THRESHOLD) {
                    // 出错状态下不响应进度拖动
                    if (playState != STATE_ERROR) {
                        mChangePosition = true;
                        mGestureDownPosition = exoPlayer.getCurrentPosition();
                    }
                } else {//如果y轴滑动距离超过设置的处理范围，那么进行滑动事件处理
                    // In full screen the height captured in portrait is the landscape width.
                    // Example: captured as 1080 by 2340, the split is at 540 in portrait and 1170
                    // in full screen.
                    if (mDownX < (isFullScreen ? mScreenHeight : mScreenWidth) * 0.5f) {//左侧改变亮度
                        mChangeBrightness = true;
                        WindowManager.LayoutParams lp = ScreenUtils.getWindow(this).getAttributes();
                        // A negative window brightness means the window follows the system, so the
                        // system value (0 to 255) is read; otherwise the 0 to 1 window value is
                        // scaled to 255. If the setting is missing the previous value stays.
                        if (lp.screenBrightness < 0) {
                            try {
                                mGestureDownBrightness = Settings.System.getInt(this.getContentResolver(), Settings.System.SCREEN_BRIGHTNESS);
                            } catch (Settings.SettingNotFoundException e) {
                            }
                        } else {
                            mGestureDownBrightness = lp.screenBrightness * 255;
                        }
                    } else {//右侧改变声音
                        mChangeVolume = true;
                        // Reads the manager set by requestAudioFocus.
                        mGestureDownVolume = mAudioManager.getStreamVolume(AudioManager.STREAM_MUSIC);
                    }
                }
            }
        }
        if (mChangePosition) {
            long totalTimeDuration = exoPlayer.getDuration();
            if (PROGRESS_DRAG_RATE <= 0) {
                PROGRESS_DRAG_RATE = 1;
            }
            // Maps the horizontal drag onto the whole duration, so one full screen width covers
            // the entire clip. For example, with a 600000 ms clip, a 1080 px width and a 540 px
            // drag, the target moves 300000 ms from where the finger went down. The result is
            // kept between 0 and the duration.
            mSeekTimePosition = (int) (mGestureDownPosition + totalTimeDuration * deltaX / (mScreenWidth * PROGRESS_DRAG_RATE));
            if (mSeekTimePosition > totalTimeDuration)
                mSeekTimePosition = totalTimeDuration;
            if (mSeekTimePosition < 0)
                mSeekTimePosition = 0;
            String seekTime = Utils.stringForTime(mSeekTimePosition);
            String totalTime = Utils.stringForTime(totalTimeDuration);
            showProgressDialog(deltaX, seekTime, mSeekTimePosition, totalTime, totalTimeDuration);
        }
        if (mChangeVolume) {
            // Inverted so that dragging up is positive; a drag of a third of the screen height
            // spans the full volume range. Example: max 15, height 2340, 780 px up gives deltaV =
            // 15 * 780 * 3 / 2340 = 15.
            deltaY = -deltaY;
            int max = mAudioManager.getStreamMaxVolume(AudioManager.STREAM_MUSIC);
            int deltaV = (int) (max * deltaY * 3 / mScreenHeight);
            mAudioManager.setStreamVolume(AudioManager.STREAM_MUSIC, mGestureDownVolume + deltaV, 0);
            //dialog中显示百分比
            int volumePercent = (int) (mGestureDownVolume * 100 / max + deltaY * 3 * 100 / mScreenHeight);
            // Passes the drag back in its original sign.
            showVolumeDialog(-deltaY, volumePercent);
        }

        if (mChangeBrightness) {
            // Same scale as volume with 255 steps. Example: down value 128, height 2340, 390 px up
            // gives deltaV = 255 * 390 * 3 / 2340 = 127, so (128 + 127) / 255 = 1 and brightness
            // is set to 1.
            deltaY = -deltaY;
            int deltaV = (int) (255 * deltaY * 3 / mScreenHeight);
            WindowManager.LayoutParams params = ScreenUtils.getWindow(this).getAttributes();
            if (((mGestureDownBrightness + deltaV) / 255) >= 1) {//这和声音有区别，必须自己过滤一下负值
                params.screenBrightness = 1;
            } else if (((mGestureDownBrightness + deltaV) / 255) <= 0) {
                // The floor is 0.01 instead of 0, so dragging down never sets the window
                // brightness to zero.
                params.screenBrightness = 0.01f;
            } else {
                params.screenBrightness = (mGestureDownBrightness + deltaV) / 255;
            }
            ScreenUtils.getWindow(this).setAttributes(params);
            //dialog中显示百分比
            int brightnessPercent = (int) (mGestureDownBrightness * 100 / 255 + deltaY * 3 * 100 / mScreenHeight);
            showBrightnessDialog(brightnessPercent);
        }
    }

    private void touchActionDown(float x, float y) {
        // Each new touch clears all three modes, so a mode chosen during one drag never carries
        // over.
        mDownX = x;
        mDownY = y;
        mChangeVolume = false;
        mChangePosition = false;
        mChangeBrightness = false;
    }

    private void showProgressDialog(float deltaX, String seekTime, long seekTimePosition,
                                    String totalTime, long totalTimeDuration) {
        // The dialog and its views are built once and reused for later drags; each call just
        // refreshes the texts, bar and arrow.
        if (mProgressDialog == null) {
            View localView = LayoutInflater.from(this)
                    .inflate(R.layout.jz_dialog_progress, null);
            mDialogProgressBar = localView.findViewById(R.id.duration_progressbar);
            mDialogSeekTimeTv = localView.findViewById(R.id.tv_current);
            mDialogTotalTimeTv = localView.findViewById(R.id.tv_duration);
            mDialogProgressIv = localView.findViewById(R.id.duration_image_tip);
            mProgressDialog = createDialogWithView(localView);
        }
        if (!mProgressDialog.isShowing()) {
            mProgressDialog.show();
        }
        mDialogSeekTimeTv.setText(seekTime);
        mDialogTotalTimeTv.setText(" / " + totalTime);
        mDialogProgressBar.setProgress(
                totalTimeDuration <= 0 ?
                        0 : (int) (seekTimePosition * 100 / totalTimeDuration));
        if (deltaX > 0) {
            mDialogProgressIv.setBackgroundResource(R.drawable.video_dialog_forward);
        } else {
            mDialogProgressIv.setBackgroundResource(R.drawable.video_dialog_backward);
        }
    }

    private void dismissProgressDialog() {
        if (mProgressDialog != null) {
            mProgressDialog.dismiss();
        }
    }

    private void showVolumeDialog(float deltaY, int volumePercent) {
        if (mVolumeDialog == null) {
            View localView = LayoutInflater.from(this).inflate(R.layout.jz_dialog_volume, null);
            mDialogVolumeIv = localView.findViewById(R.id.volume_image_tip);
            mDialogVolumeTv = localView.findViewById(R.id.tv_volume);
            mDialogVolumeBar = localView.findViewById(R.id.volume_progressbar);
            mVolumeDialog = createDialogWithView(localView);
        }
        if (!mVolumeDialog.isShowing()) {
            mVolumeDialog.show();
        }
        // The icon is chosen from the uncapped percent, then the value is held to 0 to 100 for the
        // text and bar.
        if (volumePercent <= 0) {
            mDialogVolumeIv.setBackgroundResource(R.drawable.video_volume_close);
        } else {
            mDialogVolumeIv.setBackgroundResource(R.drawable.video_volume_add);
        }
        if (volumePercent > 100) {
            volumePercent = 100;
        } else if (volumePercent < 0) {
            volumePercent = 0;
        }
        mDialogVolumeTv.setText(volumePercent + "%");
        mDialogVolumeBar.setProgress(volumePercent);
    }

    private void dismissVolumeDialog() {
        if (mVolumeDialog != null) {
            mVolumeDialog.dismiss();
        }
    }

    private void showBrightnessDialog(int brightnessPercent) {
        // Built once like the other dialogs; the percent is held to 0 to 100 before display.
        if (mBrightnessDialog == null) {
            View localView = LayoutInflater.from(this)
                    .inflate(R.layout.jz_dialog_brightness, null);
            mDialogBrightnessTv = localView.findViewById(R.id.tv_brightness);
            mDialogBrightnessBar = localView.findViewById(R.id.brightness_progressbar);
            mBrightnessDialog = createDialogWithView(localView);
        }
        if (!mBrightnessDialog.isShowing()) {
            mBrightnessDialog.show();
        }
        if (brightnessPercent > 100) {
            brightnessPercent = 100;
        } else if (brightnessPercent < 0) {
            brightnessPercent = 0;
        }
        mDialogBrightnessTv.setText(brightnessPercent + "%");
        mDialogBrightnessBar.setProgress(brightnessPercent);
    }

    private void dismissBrightnessDialog() {
        if (mBrightnessDialog != null) {
            mBrightnessDialog.dismiss();
        }
    }

    private Dialog createDialogWithView(View localView) {
        Dialog dialog = new Dialog(this, R.style.jz_style_dialog_progress);
        dialog.setContentView(localView);
        Window window = dialog.getWindow();
        // Not focusable, not touch-modal and not touchable, so touches pass to the activity and
        // the drag keeps running while the dialog is shown.
        window.addFlags(WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE);
        window.addFlags(WindowManager.LayoutParams.FLAG_NOT_TOUCH_MODAL);
        window.addFlags(WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE);
        window.setLayout(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        WindowManager.LayoutParams params = window.getAttributes();
        params.gravity = Gravity.CENTER;
        window.setAttributes(params);
        return dialog;
    }

    /**
     * Sends MSG_REFRESH_UI and sleeps one second in a loop until stopped. Pausing sets a flag the
     * loop waits on under this object's lock; resumeThread clears it and notifies.
     */
    private class UiThread extends Thread{
        private boolean stop = false;
        private boolean pause = false;

        public void run() {
            while (!stop) {
                if (pause == true) {
                    try {
                        synchronized (this) { // 互斥操作，线程中等待使用锁
                            // The flag is tested again under the lock, so a resume between the
                            // outer test and the wait cannot leave the thread waiting.
                            if (pause) {
                                wait(); // 相当于暂停线程
                            }
                        }
                    } catch (InterruptedException e) {
                        e.printStackTrace();
                    }
                }

                try {
                    Message msg = new Message();
                    msg.what = MSG_REFRESH_UI;
                    handler.sendMessage(msg);
                    // An interrupt from stopThread breaks this sleep or the wait; the exception is
                    // printed and the loop then sees stop and ends.
                    Thread.sleep(1000);
                } catch (Exception ignored) {
                    ignored.printStackTrace();
                }
            }
        }

        public void resumeThread() {
            synchronized (this) { // 互斥操作，线程中等待使用锁
                pause = false;
                this.notify();
            }
        }

        public void pauseThread() {
            pause = true;
        }

        public void stopThread() {
            // stop ends the loop at its next check, and the interrupt wakes a sleeping or waiting
            // thread so that check comes soon.
            stop = true;
            interrupt();
        }
    }


    private void startRefreshUiThread(){
        // Only one refresh thread at a time: a new one is made only when none exists or the old
        // one has ended.
        if (mThread == null || !mThread.isAlive()){
            mThread = new UiThread();
            mThread.start();
        }
    }

    private void pauseRefreshUiThread(){
        if (mThread != null){
            mThread.pauseThread();
        }
    }


    private void resumeRefreshUiThread(){
        if (mThread != null){
            mThread.resumeThread();
        }
    }

    private void stopRefreshUiThread(){
        if (mThread != null){
            // The reference is dropped so the next start creates a new thread instead of reusing
            // the stopped one.
            mThread.stopThread();
            mThread = null;
        }
    }

    //更新进度条
    private synchronized void updateProgressBar() {
        // Also stores playPosition for retries. Example: position 150000, buffered 300000,
        // duration 600000 gives progress 25 and secondary progress 50.
        long duration = exoPlayer.getDuration();
        playPosition = exoPlayer.getCurrentPosition();
        long bufferedPosition = exoPlayer.getBufferedPosition();

        int progress = (int) ((playPosition * 100) / duration);
        int bufferProgress = (int) ((bufferedPosition * 100) / duration);
        progressBar.setProgress(progress);
        progressBar.setSecondaryProgress(bufferProgress);
        positionTv.setText(Utils.stringForTime(playPosition));
    }

    private void getHdmiStatus(){
        // The device call runs on the io scheduler and its result is handled on the main thread;
        // doFinally hides the loading view after success or error, and errors are only logged.
        showLoading(R.string.loading, false);
        DeviceAPI api = RetrofitManager.getDeviceRetrofit(DeviceAPI.class);
        compositeDisposable.add(api.getHdmiState().subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .doFinally(()-> dismissLoading())
                .subscribe(baseResponse -> {
                    // Data is stringified and parsed as JSON; status 1 means a TV is linked, and
                    // any other status shows the no-HDMI dialog.
                    if (baseResponse.getCode() == 0 && baseResponse.getData() != null) {
                        JSONObject jsonObject = new JSONObject(String.valueOf(baseResponse.getData()));
                        int status = jsonObject.getInt("status");
                        if (status == 1){ //设备已连接电视
                            // The stored flag defaults to true, so the explanation dialog shows
                            // until the user ticks its checkbox.
                            boolean showTip = (boolean) SharedPreferencesHelper.get("SHOW_TIP_HDMI", true);
                            if (showTip){
                                showHdmiDialog();
                            }else {
                                gotoHdmi();
                            }
                        }else {  //电视断开连接
                            new NoHdmiDialog(this).show();
                        }
                    }
                }, throwable -> Log.e(TAG, "getHdmiStatus: " + throwable.getMessage()))
        );
    }

    private void showHdmiDialog(){
        // Confirming closes the dialog and opens the remote-control screen; cancelling only closes
        // it.
        new LenovoDialog.Builder(this)
                .title(R.string.title_dialog_hdmi)
                .content(R.string.content_dialog_hdmi)
                .contentGravity(DialogGravity.LEFT)
                .positive(R.string.confirm)
                .negative(R.string.cancel)
                .onPositive(new LenovoDialog.SingleButtonCallback() {
                    @Override
                    public void onClick(@NonNull LenovoDialog dialog, @NonNull DialogAction which) {
                        dialog.dismiss();
                        gotoHdmi();
                    }
                })
                .onNegative(new LenovoDialog.SingleButtonCallback() {
                    @Override
                    public void onClick(@NonNull LenovoDialog dialog, @NonNull DialogAction which) {
                        dialog.dismiss();
                    }
                })
                .checkBox(true)
                .checkCallback(new LenovoDialog.CheckBoxCallback() {
                    @Override
                    public void onCheckBoxChange(@NonNull LenovoDialog dialog, boolean isChecked) {
                        // Stores the inverse of the checkbox: ticked means the dialog is skipped
                        // next time and getHdmiStatus goes straight to gotoHdmi.
                        SharedPreferencesHelper.put("SHOW_TIP_HDMI", !isChecked);
                    }
                })
                .show();
    }

    private void gotoHdmi(){
        // Passes the playing file's path under the "path" extra.
        Intent intent = new Intent(this, RemoteControlActivity.class);
        intent.putExtra("path", mOneFile.getPath());
        startActivity(intent);
    }
}
