/*
 * Shows a draggable play/pause overlay window above other apps and keeps its icon in step with
 * playback. A single instance inflates the view once. show() attaches the window and registers a
 * playback listener with MusicPlayManage, and hide() detaches it. hideToBackground() and
 * showToBackground() restore the window only if it was visible when sent to the background. One
 * touch listener on the root and on every child handles dragging and turns short touches into
 * clicks.
 */
package com.valmevan.lestorage.repository.audioPlayer.music;

import android.content.Context;
import android.content.Intent;
import android.graphics.PixelFormat;
import android.support.v4.media.MediaMetadataCompat;
import android.support.v4.media.session.MediaSessionCompat;
import android.support.v4.media.session.PlaybackStateCompat;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;
import android.widget.ImageButton;
import android.widget.ImageView;

import com.valmevan.lestorage.MyApplication;
import com.valmevan.lestorage.R;
import com.valmevan.lestorage.repository.audioPlayer.music.client.MusicPlayManage;
import com.valmevan.lestorage.repository.audioPlayer.music.client.OnPlayBackListener;
import com.valmevan.lestorage.ui.media.AudioPlayerActivity;

import java.util.List;

public class FloatMusicPlayer {

    private final static String TAG = "FloatMusicPlayer";

    /**
     * Created on the first getInstance call; the context passed then is the one kept, and contexts
     * passed on later calls are ignored.
     */
    private static FloatMusicPlayer instance;
    private View mFloatView;
    private WindowManager.LayoutParams mLayoutParams;
    private WindowManager mWindowManager;
    private Context mContext;
    /**
     * Guards addView and removeView so that show() never attaches the view twice and hide() never
     * removes a view that is not attached.
     */
    private boolean isViewAdded = false;
    private ImageButton mPlayPauseButton;
    private ImageButton mCloseButton;
    private ImageView mAlbumArt;
    /**
     * Set only by hideToBackground() when the window was attached, and cleared by show(), so
     * showToBackground() restores only a window that was visible before.
     */
    private boolean isBackground = false;

    /**
     * Raw screen coordinates of the finger and the window offsets captured at ACTION_DOWN; every
     * ACTION_MOVE measures from these.
     */
    private float initialTouchX, initialTouchY;
    private int initialX, initialY;

    private FloatMusicPlayer(Context context) {
        mContext = context;
        mWindowManager = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
        LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        mFloatView = inflater.inflate(R.layout.float_music_player, null);
        mAlbumArt = mFloatView.findViewById(R.id.album_art);
        mPlayPauseButton = mFloatView.findViewById(R.id.play_pause_button);
        mCloseButton = mFloatView.findViewById(R.id.close_button);

        // With Gravity.END, x counts inward from the right screen edge, so x 0 pins the window to
        // that edge and y 50 starts it 50 px down.
        mLayoutParams = new WindowManager.LayoutParams(
                WindowManager.LayoutParams.WRAP_CONTENT,
                WindowManager.LayoutParams.WRAP_CONTENT,
                WindowManager.LayoutParams.TYPE_APPLICATION_OVERLAY,
                WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE,
                PixelFormat.TRANSLUCENT);
        mLayoutParams.gravity = Gravity.END;
        mLayoutParams.x = 0;
        mLayoutParams.y = 50;

        // Closing hides the window before telling the application to end playback, so the overlay
        // is gone even if exiting takes longer.
        mCloseButton.setOnClickListener((v) -> {
            hide();
            MyApplication.getInstance().exitPlay();
        });
        mPlayPauseButton.setOnClickListener((v) -> togglePlayPause());
        mAlbumArt.setOnClickListener((v) -> {
            Intent intent = new Intent(mContext, AudioPlayerActivity.class);
            // NEW_TASK is required because mContext may not be an activity, and starting an
            // activity from a non-activity context needs it.
            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            mContext.startActivity(intent);
        });

        // The same listener is set on every child as well as the root, so a drag that starts on a
        // button still moves the window.
        mPlayPauseButton.setOnTouchListener(touchListener);
        mCloseButton.setOnTouchListener(touchListener);
        mAlbumArt.setOnTouchListener(touchListener);
        mFloatView.setOnTouchListener(touchListener);
    }

    public static FloatMusicPlayer getInstance(Context context) {
        if (instance == null) {
            synchronized (FloatMusicPlayer.class) {
                if (instance == null) {
                    instance = new FloatMusicPlayer(context);
                }
            }
        }
        return instance;
    }

    public void show() {
        // The null checks and isViewAdded make repeated show() calls no-ops while the window is
        // attached.
        if (!isViewAdded && mFloatView != null && mWindowManager != null) {
            mWindowManager.addView(mFloatView, mLayoutParams);
            isViewAdded = true;
            isBackground = false;

            //初始化音乐管理器 添加播放监听 刷新播放状态
            mMusicPlayManage = MusicPlayManage.getInstance(mContext);
            mMusicPlayManage.addPlayBack(onPlayBackListener);
            // Sets the icon from the current state at attach time; after that, onPlayBackListener
            // keeps it updated.
            if (mMusicPlayManage.isPlaying()) {
                mPlayPauseButton.setImageResource(R.drawable.float_music_pause);
            } else {
                mPlayPauseButton.setImageResource(R.drawable.float_music_play);
            }
        }
    }

    public void hide() {
        if (isViewAdded && mFloatView != null && mWindowManager != null) {
            mWindowManager.removeView(mFloatView);
            isViewAdded = false;
        }
    }

    /**
     * isBackground must be set before hide() clears isViewAdded, otherwise the visible state would
     * be lost.
     */
    public void hideToBackground() {
        if (isViewAdded) {
            isBackground = true;
        }
        hide();
    }

    public void showToBackground() {
        if (isBackground) {
            show();
        }
    }

    /**
     * The button only calls play() on the manager; the icon changes when the manager reports a new
     * playback state. mMusicPlayManage is assigned in show(), which attaches the button.
     */
    private void togglePlayPause() {
        mMusicPlayManage.play();
    }

    private MusicPlayManage mMusicPlayManage;

    private OnPlayBackListener onPlayBackListener = new OnPlayBackListener() {
        @Override
        public void onMediaPlaybackStateChanged(PlaybackStateCompat state) {
            if (state != null) {
                // Only STATE_PLAYING shows the pause icon; paused, stopped, buffering and every
                // other state show play, and a null state leaves the icon unchanged.
                if (state.getState() == PlaybackStateCompat.STATE_PLAYING) {
                    mPlayPauseButton.setImageResource(R.drawable.float_music_pause);
                } else {
                    mPlayPauseButton.setImageResource(R.drawable.float_music_play);
                }
            }
        }

        @Override
        public void onMediaMetadataChanged(MediaMetadataCompat metadata) {

        }

        @Override
        public void onQueueChanged(List<MediaSessionCompat.QueueItem> queue) {

        }

        @Override
        public void onConnected(boolean isConnected) {

        }

        // When the playback client is destroyed, the overlay removes itself.
        @Override
        public void onDestory() {
            hide();
        }
    };

    /**
     * Because this listener consumes the touch events, the onClick handlers run only through the
     * explicit performClick on ACTION_UP.
     */
    private View.OnTouchListener touchListener = new View.OnTouchListener() {
        private long downTime;
        private long upTime;

        @Override
        public boolean onTouch(View v, MotionEvent event) {
            switch (event.getAction()) {
                case MotionEvent.ACTION_DOWN:
                    initialX = mLayoutParams.x;
                    initialY = mLayoutParams.y;
                    initialTouchX = event.getRawX();
                    initialTouchY = event.getRawY();
                    downTime = System.currentTimeMillis();
                    // Returning true on ACTION_DOWN is what makes the later MOVE and UP events for
                    // the same gesture reach this listener.
                    return true;
                case MotionEvent.ACTION_UP:
                    upTime = System.currentTimeMillis();
                    // A touch shorter than 200 ms counts as a tap and fires the touched view's
                    // click, whatever distance was dragged; a 150 ms press clicks, a 250 ms press
                    // only moves the window.
                    if (upTime - downTime < 200) {
                        Log.d(TAG, "FloatMusicPlayer: v.performClick()");
                        v.performClick();
                    }
                    // On release the window snaps back to the right edge, and the dragged y
                    // position is kept.
                    mLayoutParams.x = 0;
                    mWindowManager.updateViewLayout(mFloatView, mLayoutParams);
                    return true;
                case MotionEvent.ACTION_MOVE:
                    // Offsets are measured from the raw screen position at ACTION_DOWN. Raw
                    // coordinates keep the window from drifting as it moves under the finger.
                    // Example: down at rawX 300 with x 0, move to rawX 260 gives newX 40.
                    int newX = initialX - (int) (event.getRawX() - initialTouchX);
                    int newY = initialY + (int) (event.getRawY() - initialTouchY);
                    // Clamping keeps the whole window on screen horizontally; for example, with a
                    // 1080 px screen and a 200 px view, x stays within 0 to 880. y is not clamped.
                    if (newX < 0) {
                        newX = 0;
                    }else if (newX > mContext.getResources().getDisplayMetrics().widthPixels - mFloatView.getWidth()) {
                        newX = mContext.getResources().getDisplayMetrics().widthPixels - mFloatView.getWidth();
                    }
                    mLayoutParams.x = newX;
                    mLayoutParams.y = newY;
                    mWindowManager.updateViewLayout(mFloatView, mLayoutParams);
                    return true;
            }
            return false;
        }
    };
}
