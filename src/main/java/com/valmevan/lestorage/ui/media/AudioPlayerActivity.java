/*
 * Shows and controls playback of the track that MusicProvider reports as current, sending every
 * command through the shared MusicPlayManage. onCreate registers a playback listener, and the
 * listener's callbacks drive the screen: connection starts playback by media id, state changes
 * switch the play icon and the loading dialog and start or stop a progress poll, and metadata sets
 * the title and duration. The poll runs on a single-thread scheduler once a second and posts each
 * tick to a main-thread Handler, because only that thread may touch the SeekBar. Leaving while
 * playing hands off to a floating player if overlay permission is granted. onDestroy stops the
 * poll, unregisters, and ends playback in the app when nothing is playing.
 */
package com.valmevan.lestorage.ui.media;

import android.os.Bundle;
import android.os.Handler;
import android.os.SystemClock;
import android.support.v4.media.MediaMetadataCompat;
import android.support.v4.media.session.MediaSessionCompat;
import android.support.v4.media.session.PlaybackStateCompat;
import android.text.format.DateUtils;
import android.util.Log;
import android.view.View;
import android.widget.ImageButton;
import android.widget.SeekBar;
import android.widget.TextView;

import com.alvoza.midialog.DialogAction;
import com.alvoza.midialog.DialogGravity;
import com.alvoza.midialog.LenovoDialog;
import com.valmevan.lestorage.MyApplication;
import com.valmevan.lestorage.R;
import com.valmevan.lestorage.repository.audioPlayer.music.FloatMusicPlayer;
import com.valmevan.lestorage.repository.audioPlayer.music.client.MusicPlayManage;
import com.valmevan.lestorage.repository.audioPlayer.music.client.OnPlayBackListener;
import com.valmevan.lestorage.repository.audioPlayer.music.model.Music;
import com.valmevan.lestorage.repository.audioPlayer.music.model.MusicProvider;
import com.valmevan.lestorage.ui.BaseActivity;
import com.valmevan.lestorage.utils.ClickUtils;
import com.valmevan.lestorage.utils.EmptyUtils;
import com.valmevan.lestorage.utils.PermissionUtils;
import com.valmevan.lestorage.utils.Utils;
import com.valmevan.lestorage.widget.toast.ToastHelper;
import com.hjq.permissions.XXPermissions;

import java.util.List;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;

public class AudioPlayerActivity extends BaseActivity implements View.OnClickListener {

    private static final String TAG = "AudioPlayerActivity";
    /**
     * First progress tick runs at once, then every PROGRESS_UPDATE_INTERVAL ms (1000) after the
     * previous tick ends.
     */
    private static final long PROGRESS_UPDATE_INITIAL_INTERVAL = 0;
    private static final long PROGRESS_UPDATE_INTERVAL = 1000;
    /**
     * Created with no Looper argument while the activity is built on the main thread, so every
     * runnable posted here runs on the UI thread.
     */
    private final Handler mHandler = new Handler();
    /**
     * One worker thread is enough because it only posts ticks. It is shut down in onDestroy, and
     * after that scheduleSeekbarUpdate does nothing.
     */
    private final ScheduledExecutorService mExecutorService =
            Executors.newSingleThreadScheduledExecutor();
    private final Runnable mUpdateProgressTask = new Runnable() {
        @Override
        public void run() {
            updateProgress();
        }
    };
    private TextView titleTv;
    private TextView artistTv;
    private TextView sizeTv;
    private TextView curTimeTv;
    private TextView totalTimeTv;
    private SeekBar mSeekBar;
    private ImageButton lastTimeIv;
    private ImageButton nextTimeIv;
    private ImageButton lastIv;
    private ImageButton nextIv;
    private ImageButton statusIv;
    private MusicPlayManage mMusicPlayManage;
    /**
     * Holds the current repeating tick. It is cancelled before any new one is scheduled, so this
     * code never has more than one running.
     */
    private ScheduledFuture<?> mScheduleFuture;
    private Music music;
    private String mFid;
    private MusicProvider musicProvider;
    private OnPlayBackListener onPlayBackListener = new OnPlayBackListener() {

        @Override
        public void onConnected(boolean startPlay) {
            // startPlay is ignored. When the connection is ready, the current track is always
            // played by its id, and nothing happens if there is no track.
            if (music != null) {
                playId(music.getId());
            }
        }

        @Override
        public void onMediaPlaybackStateChanged(PlaybackStateCompat state) {
            if (state != null) {
                statusIv.setSelected(state.getState() == PlaybackStateCompat.STATE_PLAYING);
                if (state.getState() == PlaybackStateCompat.STATE_PLAYING) {
                    mMusicPlayManage.getMetadata();
                    statusIv.setImageDrawable(getDrawable(R.drawable.ic_play_pause));
                    sizeTv.setText(Utils.formatSize(music.getSize()));
                    // Ticking runs only while the state is PLAYING. Any other state (paused,
                    // stopped, connecting, error) stops it, so the bar freezes at its last value.
                    scheduleSeekbarUpdate();
                } else {
                    statusIv.setImageDrawable(getDrawable(R.drawable.ic_play_start));
                    stopSeekbarUpdate();
                }
                // The loading dialog is shown only for CONNECTING. Every other state dismisses it,
                // including ERROR, which then adds a toast.
                if (state.getState() == PlaybackStateCompat.STATE_CONNECTING) {
                    showLoading(R.string.loading, true);
                }else{
                    dismissLoading();
                }
                if(state.getState() == PlaybackStateCompat.STATE_ERROR){
                    ToastHelper.showToast(R.string.music_play_error);
                }
            }
        }

        @Override
        public void onMediaMetadataChanged(MediaMetadataCompat metadata) {
            Log.d(TAG, "onMediaMetadataChanged: " + metadata);
            if (metadata != null) {
                // The track object is refreshed from the provider and not built from the metadata.
                // The title comes from the metadata, while the size shown on PLAYING comes from
                // this object.
                music = musicProvider.getCurMusic();
                mFid = music.getExtra();
                titleTv.setText(metadata.getString(MediaMetadataCompat.METADATA_KEY_TITLE));
                long duration = metadata.getLong(MediaMetadataCompat.METADATA_KEY_DURATION);
                Log.d(TAG, "onMediaMetadataChanged: duration:  " + duration);
                // The duration arrives in milliseconds and formatElapsedTime takes seconds: 245000
                // ms becomes 245, which is shown as 4:05.
                totalTimeTv.setText(DateUtils.formatElapsedTime(duration / 1000));
                // The bar works in milliseconds, the same unit as the progress set in
                // updateProgress and the value passed to seekTo.
                mSeekBar.setMax((int) duration);
            }
        }

        @Override
        public void onQueueChanged(List<MediaSessionCompat.QueueItem> queue) {

        }

        @Override
        public void onDestory() {

        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_audio_player);
        initView();
        musicProvider = MusicProvider.getInstance();
        music = musicProvider.getCurMusic();
        // With no current track the screen closes before anything is registered. That is why
        // onDestroy checks mMusicPlayManage for null.
        if (music == null) {
            finish();
            return;
        }
        mFid = music.getExtra();
        mMusicPlayManage = MusicPlayManage.getInstance(this);
        // Both registrations are undone in onDestroy, so this activity stops getting callbacks
        // once it is gone.
        mMusicPlayManage.addPlayBack(onPlayBackListener);
        mMusicPlayManage.addActivity(this);
        checkPerm();
    }

    @Override
    public void onBackPressed() {
        if (mMusicPlayManage.isPlaying()) {
            showFloatDialog();
        } else {
            super.onBackPressed();
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        // The floating player is hidden whenever this full screen comes back, so the two never
        // show together.
        FloatMusicPlayer.getInstance(MyApplication.getAppContext()).hide();
    }

    @Override
    protected void onPause() {
        super.onPause();
    }

    private void checkPerm() {

    }

    private void initView() {
        titleTv = $(R.id.song_title);
        sizeTv = $(R.id.file_size);

        curTimeTv = $(R.id.current_time);
        totalTimeTv = $(R.id.total_time);
        $(R.id.expand_icon, this);

        statusIv = $(R.id.play_status, this);
        lastIv = $(R.id.skip_backward_song, this);
        lastTimeIv = $(R.id.skip_backward_15, this);
        nextIv = $(R.id.skip_forward_song, this);
        nextTimeIv = $(R.id.skip_forward_30, this);

        mSeekBar = $(R.id.seek_bar);
        mSeekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                // This fires for programmatic changes too, so the label follows both the ticks and
                // the user's drag. For example, 61500 ms shows as 1:01.
                curTimeTv.setText(DateUtils.formatElapsedTime(progress / 1000));
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {
                // Ticking stops while dragging, so the tick does not pull the thumb back to the
                // playing position.
                stopSeekbarUpdate();
            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {
                // Ticking is not restarted here. In this activity it restarts only when a PLAYING
                // state arrives through the listener.
                mMusicPlayManage.seekTo(seekBar.getProgress());
            }
        });
        MusicProvider.getInstance().setRepeatMode(PlaybackStateCompat.REPEAT_MODE_NONE);
    }

    @Override
    public void onClick(View v) {
        // Clicks that ClickUtils.isNormalClick rejects are dropped before any command is sent.
        if (!ClickUtils.isNormalClick()) {
            return;
        }
        switch (v.getId()) {
            case R.id.expand_icon:
                showFloatDialog();
                break;
            case R.id.play_status:
                // The same call is made whether playing or paused. The icon is not changed here
                // but by the state callback.
                mMusicPlayManage.play();
                break;
            case R.id.skip_backward_song:
                mMusicPlayManage.skipToPrevious();
                break;
            case R.id.skip_forward_song:
                mMusicPlayManage.skipToNext();
                break;
            case R.id.skip_backward_15:
                PlaybackStateCompat playbackState = mMusicPlayManage.getPlaybackState();
                // There is no state to read a position from yet, so no seek is made.
                if (playbackState == null) {
                    return;
                }
                long position = playbackState.getPosition();
                // The offset is applied here without clamping. For example, position 40000 gives a
                // seek to 25000.
                mMusicPlayManage.seekTo(position - 15000);
                break;
            case R.id.skip_forward_30:
                playbackState = mMusicPlayManage.getPlaybackState();
                if (playbackState == null) {
                    return;
                }
                position = playbackState.getPosition();
                mMusicPlayManage.seekTo(position + 30000);
                break;
        }
    }

    private void scheduleSeekbarUpdate() {
        // An old schedule is cancelled first, so repeated PLAYING callbacks do not stack up
        // parallel ticks.
        stopSeekbarUpdate();
        // Scheduling on a shut-down executor throws RejectedExecutionException, and this check
        // avoids that after onDestroy.
        if (!mExecutorService.isShutdown()) {
            // The fixed delay is measured from the end of one tick to the start of the next, and
            // the first tick runs at once.
            mScheduleFuture = mExecutorService.scheduleWithFixedDelay(
                    new Runnable() {
                        @Override
                        public void run() {
                            // The worker thread only posts. The real work runs on the main thread
                            // through mHandler.
                            mHandler.post(mUpdateProgressTask);
                        }
                    }, PROGRESS_UPDATE_INITIAL_INTERVAL,
                    PROGRESS_UPDATE_INTERVAL, TimeUnit.MILLISECONDS);
        }
    }

    private void stopSeekbarUpdate() {
        if (mScheduleFuture != null) {
            // cancel(false) does not interrupt a tick that is running, so a post already queued on
            // mHandler can still run once.
            mScheduleFuture.cancel(false);
        }
    }

    private void updateProgress() {
        PlaybackStateCompat playbackState = mMusicPlayManage.getPlaybackState();
        if (playbackState == null) {
            return;
        }
        long currentPosition = playbackState.getPosition();
        // When not PLAYING, the reported position is used as it is and not extrapolated.
        if (playbackState.getState() == PlaybackStateCompat.STATE_PLAYING) {
            // Calculate the elapsed time between the last position update and now and unless
            // paused, we can assume (delta * speed) + current position is approximately the
            // latest position.
            long timeDelta =
                    SystemClock.elapsedRealtime() - playbackState.getLastPositionUpdateTime();
            // The cast applies only to timeDelta, before it is multiplied by the float speed. For
            // example, position 60000, last update 1500 ms ago and speed 1.0 give 61500.
            currentPosition += (int) timeDelta * playbackState.getPlaybackSpeed();
        }
        mSeekBar.setProgress((int) currentPosition);
    }

    @Override
    public void finish() {
        super.finish();
        // The slide animation is applied on every finish path: back, expand, the dialog's cancel,
        // and the missing-track case.
        overridePendingTransition(R.anim.push_bottom_in, R.anim.push_bottom_out);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Ticks are cancelled before the executor is shut down, so no new post reaches a destroyed
        // view.
        stopSeekbarUpdate();
        mExecutorService.shutdown();
        if (mMusicPlayManage != null) {
            mMusicPlayManage.removeActivity(this);
            mMusicPlayManage.removePlayBack(onPlayBackListener);
        }
        // exitPlay is called only when nothing is playing, so a track that is still playing goes
        // on, for example in the floating player.
        if(mMusicPlayManage != null && !mMusicPlayManage.isPlaying()){
            MyApplication.getInstance().exitPlay();
        }
    }

    private void playId(String id) {

        // An empty or null id is ignored, so no play request is sent.
        if (!EmptyUtils.isEmpty(id)) {
            mMusicPlayManage.playFromMediaId(id, null);
        }
    }

    private void showFloatDialog() {
        // When not playing, the screen simply closes. When playing, it hands off to the floating
        // player, which needs the overlay permission.
        if(mMusicPlayManage.isPlaying()){
            if(XXPermissions.isGranted(this, "android.permission.SYSTEM_ALERT_WINDOW")){
                FloatMusicPlayer.getInstance(MyApplication.getAppContext()).show();
                finish();
            }else{
                // The dialog cannot be dismissed by back or an outside touch, so the user must
                // choose. Confirm requests the permission and keeps this screen open, while cancel
                // closes it.
                new LenovoDialog.Builder(this)
                        .title(R.string.permission_request_title)
                        .content(R.string.permission_window_content)
                        .contentGravity(DialogGravity.LEFT)
                        .positive(R.string.confirm_request)
                        .onPositive(new LenovoDialog.SingleButtonCallback() {
                            @Override
                            public void onClick(LenovoDialog dialog, DialogAction which) {
                                dialog.dismiss();
                                PermissionUtils.requestWindowPermission(AudioPlayerActivity.this);
                            }
                        }).negative(R.string.cancel).onNegative(new LenovoDialog.SingleButtonCallback() {
                    @Override
                    public void onClick(LenovoDialog dialog, DialogAction which) {
                        dialog.dismiss();
                        finish();
                    }
                }).setCancelable(false).setTouchCancelable(false)
                        .show();
            }
        }else{
            finish();
        }
    }
}
