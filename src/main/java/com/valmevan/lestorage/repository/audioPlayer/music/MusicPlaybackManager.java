/*
 * Ties media-session commands, app broadcasts, audio focus and the CustomPlayer into a single
 * playback state. Commands from sessionCallback (exposed through getSessionCallback) and onReceive
 * become player calls. Player events return through aPlaybackListener to setState and setMetadata,
 * which publish them on the session. getState reads that published state back through the
 * controller to skip redundant commands. A sleep timer, set up by custom session actions, runs a
 * CountDownTimer that reports to the listener held by MusicPlayManage and calls destory() when it
 * ends unless isDelay is set. The constructor registers the receiver, and destory() tears
 * everything down.
 */
package com.valmevan.lestorage.repository.audioPlayer.music;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.media.AudioManager;
import android.net.Uri;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.support.v4.media.MediaDescriptionCompat;
import android.support.v4.media.MediaMetadataCompat;
import android.support.v4.media.session.MediaControllerCompat;
import android.support.v4.media.session.MediaSessionCompat;
import android.support.v4.media.session.PlaybackStateCompat;
import android.util.Log;

import com.valmevan.lestorage.repository.audioPlayer.music.client.MusicPlayManage;
import com.valmevan.lestorage.repository.audioPlayer.music.model.Music;
import com.valmevan.lestorage.repository.audioPlayer.music.model.MusicProvider;
import com.valmevan.lestorage.repository.audioPlayer.music.service.MusicService;
import com.valmevan.lestorage.repository.audioPlayer.utils.AudioFocusManager;
import com.valmevan.lestorage.repository.audioPlayer.xl.APlaybackListener;
import com.valmevan.lestorage.repository.audioPlayer.xl.APlayerHelper.AudioState;
import com.valmevan.lestorage.repository.audioPlayer.xl.CustomPlayer;

public class MusicPlaybackManager extends BroadcastReceiver {

    private final static String TAG = "MusicPlaybackManager";

    private final Context mContext;
    private final AudioFocusManager mAudioFocusManager;
    private final CustomPlayer mPlayer;
    private final MusicProvider musicProvider;
    private boolean mReceiverTag = false;
    private final IntentFilter intentFilter = new IntentFilter();
    private final MediaSessionCompat mMediaSession;
    private final MediaControllerCompat mMediaController;
    private final MusicPlayManage mMusicPlayManage;
    private CountDownTimer countDownTimer;
    private CountDownListener countDownListener;
    private long time;
    /**
     * When true, a finished timer only notifies the listener and does not call destory(); it is
     * read at finish time, so a later MUSIC_TIMER_DELAY still takes effect.
     */
    private boolean isDelay;

    public MusicPlaybackManager(Context context, CustomPlayer player, MediaSessionCompat mediaSession) {
        // Called first; it only fills intentFilter, which the field initializer has already
        // created, and must run before registerReceiver below.
        initAction();

        mPlayer = player;
        mMediaSession = mediaSession;
        // The application context keeps the receiver registration and the service start
        // independent of any activity's lifetime.
        mContext = context.getApplicationContext();
        mPlayer.setPlaybackListener(aPlaybackListener);

        musicProvider = MusicProvider.getInstance();

        mMediaController = mMediaSession.getController();
        mMusicPlayManage = MusicPlayManage.getInstance(mContext);

        mAudioFocusManager = AudioFocusManager.getInstance(mContext);
        mAudioFocusManager.setOnAudioFocusChangeListener(audioFocusChangeListener);

        // Records the registration so destory() unregisters only once; unregistering a receiver
        // that is not registered throws IllegalArgumentException.
        mReceiverTag = true;
        // RECEIVER_NOT_EXPORTED keeps other apps from sending these actions to this receiver.
        mContext.registerReceiver(this, intentFilter, Context.RECEIVER_NOT_EXPORTED);
    }

    public MediaSessionCompat.Callback getSessionCallback() {
        return sessionCallback;
    }

    private void initAction() {
        intentFilter.addAction("com.alvoza.music.play");
        intentFilter.addAction("com.alvoza.music.pause");
        intentFilter.addAction("com.alvoza.music.next");
        intentFilter.addAction("com.alvoza.music.prev");
        intentFilter.addAction("com.alvoza.music.exit");
        intentFilter.addAction("com.alvoza.music.del");
        intentFilter.addAction(AudioManager.ACTION_AUDIO_BECOMING_NOISY);
    }

    private final MediaSessionCompat.Callback sessionCallback = new MediaSessionCompat.Callback() {

        @Override
        public void onAddQueueItem(MediaDescriptionCompat description) {
            super.onAddQueueItem(description);
        }

        @Override
        public void onPlay() {
            Log.d(TAG, "onPlay");
            // requestToPlay does not call the player directly; it starts the service, asks for
            // audio focus and republishes metadata, and the state guard avoids repeating this
            // while playing.
            if (getState() != PlaybackStateCompat.STATE_PLAYING) {
                requestToPlay();
            }
        }

        @Override
        public void onPause() {
            Log.d(TAG, "onPause " + getState());
            // Skips a repeated pause, so the player is not paused twice.
            if (getState() != PlaybackStateCompat.STATE_PAUSED) {
                mPlayer.pause();
                setState(PlaybackStateCompat.STATE_PAUSED);
            }
        }

        @Override
        public void onStop() {
            mPlayer.close();
            setState(PlaybackStateCompat.STATE_STOPPED);
        }

        @Override
        public void onSkipToPrevious() {
            Log.d(TAG, "onSkipToPrevious: ");
            open(musicProvider.getPreviousUrl());
        }

        @Override
        public void onSkipToNext() {
            Log.d(TAG, "onSkipToNext: ");
            // Next uses the same getRepeatUrl call as the end-of-track branch, so a skip and a
            // natural end choose the following item the same way.
            open(musicProvider.getRepeatUrl());
        }

        @Override
        public void onSkipToQueueItem(long id) {
            super.onSkipToQueueItem(id);
        }

        @Override
        public void onSeekTo(long pos) {
            mPlayer.setPosition((int) pos, false);
            // Playback starts only when the state is neither playing nor paused, for example
            // stopped or none; a seek while paused stays paused.
            if (getState() != PlaybackStateCompat.STATE_PLAYING && getState() != PlaybackStateCompat.STATE_PAUSED) {
                requestToPlay();
            }
        }

        @Override
        public void onPlayFromSearch(String query, Bundle extras) {

        }

        @Override
        public void onPlayFromMediaId(String mediaId, Bundle extras) {
            // Choosing the item that is already current does not reopen or restart it.
            if (!mediaId.equals(musicProvider.getmId())) {
                open(musicProvider.getUrl(mediaId, true));
            }
        }

        @Override
        public void onPlayFromUri(Uri uri, Bundle extras) {

        }

        @Override
        public boolean onMediaButtonEvent(Intent mediaButtonEvent) {
            return super.onMediaButtonEvent(mediaButtonEvent);
        }

        @Override
        public void onCustomAction(String action, Bundle extras) {
            Log.d(TAG, "onCustomAction: " + action);
            if ("com.alvoza.music.client.MUSIC_DESTORY".equals(action)) {
                destory();
            } else if ("com.alvoza.music.client.MUSIC_TIMER_DELAY".equals(action)) {
                isDelay = extras.getBoolean("isDelay");
            } else if ("com.alvoza.music.client.MUSIC_TIMER".equals(action)) {
                time = extras.getLong("time");
                if (time <= 0) {
                    isDelay = false;
                    cancelTimer();
                } else {
                    isDelay = extras.getBoolean("isDelay");
                    startCountDown(time, time);
                }
            }
        }
    };

    private final APlaybackListener aPlaybackListener = new APlaybackListener() {
        @Override
        public void onPlayStateChange(int state) {
            // Metadata is republished on every state change so the duration taken from the player
            // stays current.
            setMetadata();

            // APlayerHelper sends only STATE_PLAYING, STATE_ENDED and STATE_ERROR; an error ends up
            // in the last branch.
            if (state == AudioState.STATE_BUFFERING) {
                setState(PlaybackStateCompat.STATE_CONNECTING);
                mAudioFocusManager.requestAudioFocus();
            }else if (state == AudioState.STATE_PLAYING) {
                setState(PlaybackStateCompat.STATE_PLAYING);
                mAudioFocusManager.requestAudioFocus();
            }else if (state == AudioState.STATE_PAUSED) {
                setState(PlaybackStateCompat.STATE_PAUSED);
            } else if (state == AudioState.STATE_ENDED) {
                // When a track ends, the next URL is opened; onOpenComplete(true) then calls
                // requestToPlay, which continues playback.
                open(musicProvider.getRepeatUrl());
            }else {
                setState(PlaybackStateCompat.STATE_PAUSED);
            }
        }

        @Override
        public void onOpenProgress(int progress) {

        }

        @Override
        public void onOpenComplete(boolean status) {
            if (status) {
                requestToPlay();
            }
        }

        @Override
        public void onSeekComplete() {
            // Republishing the state also updates the reported position; if the player is not
            // playing, the previous state is kept.
            setState(mPlayer.isPlaying() ? PlaybackStateCompat.STATE_PLAYING : getState());
        }

        @Override
        public void onBuffer(int percent) {

        }

        @Override
        public void onPlayComplete(String url) {

        }
    };

    private final AudioFocusManager.OnAudioFocusChangeListener audioFocusChangeListener = new AudioFocusManager.OnAudioFocusChangeListener() {
        // Focus callbacks drive the player directly and publish the matching state, bypassing the
        // session guards.
        @Override
        public void play() {
            mPlayer.play();
            setState(PlaybackStateCompat.STATE_PLAYING);
        }

        @Override
        public void pause() {
            mPlayer.pause();
            setState(PlaybackStateCompat.STATE_PAUSED);
        }
    };

    private int getState() {
        PlaybackStateCompat state = mMediaController.getPlaybackState();
        // A missing playback state yields 0, which is PlaybackStateCompat.STATE_NONE, so the
        // callers treat it as neither playing nor paused.
        return state != null ? state.getState() : 0;
    }

    private void setState(int state) {
        if (mMediaSession != null) {
            // Each publish marks the session active, advertises the same full action mask, and
            // records the player's current position at normal speed.
            mMediaSession.setActive(true);
            mMediaSession.setPlaybackState(
                new PlaybackStateCompat.Builder()
                        .setActions(
                                PlaybackStateCompat.ACTION_PLAY
                                        | PlaybackStateCompat.ACTION_PLAY_PAUSE
                                        | PlaybackStateCompat.ACTION_PAUSE
                                        | PlaybackStateCompat.ACTION_SEEK_TO
                                        | PlaybackStateCompat.ACTION_SKIP_TO_NEXT
                                        | PlaybackStateCompat.ACTION_SKIP_TO_PREVIOUS
                                        | PlaybackStateCompat.ACTION_REWIND
                                        | PlaybackStateCompat.ACTION_FAST_FORWARD
                        )
                        .setState(state, mPlayer.getPosition(), 1.0f)
                        .build()
            );
        }
    }

    private void setMetadata() {
        if (mMediaSession != null) {
            mMediaSession.setActive(true);
            Music local = musicProvider.getCurMusic();
            // With no current Music in the provider, the session keeps whatever metadata it had
            // before.
            if (local != null) {
                MediaMetadataCompat metadata = new MediaMetadataCompat.Builder()
                        .putString(MediaMetadataCompat.METADATA_KEY_MEDIA_ID, local.getId())
                        .putString(MediaMetadataCompat.METADATA_KEY_TITLE, local.getTitle())
                        .putString(MediaMetadataCompat.METADATA_KEY_ARTIST, local.getArtist())
                        .putString(MediaMetadataCompat.METADATA_KEY_ALBUM, local.getAlbum())
                        .putString(MediaMetadataCompat.METADATA_KEY_MEDIA_URI, local.getMediaUrl())
                        .putLong(MediaMetadataCompat.METADATA_KEY_DURATION, mPlayer.getDuration())
                        .build();
                mMediaSession.setMetadata(metadata);
            }
        }
    }

    private MediaMetadataCompat getMetadata() {
        return mMediaController != null ? mMediaController.getMetadata() : null;
    }

    private void requestToPlay() {
        mContext.startService(new Intent(mContext, MusicService.class));
        mAudioFocusManager.requestAudioFocus();
        setMetadata();
    }

    private void onTickCountDown(long millisUntilFinished) {
        // The listener is fetched again on each tick, so one registered with MusicPlayManage after
        // the timer started still gets updates; when there is none, the tick is dropped.
        countDownListener = mMusicPlayManage.getCountDownListener();
        if (countDownListener != null) {
            countDownListener.onTick(time, millisUntilFinished, isDelay);
        }
    }

    private void finishCountDown(final long totalTime) {
        countDownListener = mMusicPlayManage.getCountDownListener();
        if (countDownListener != null) {
            countDownListener.onFinish(totalTime, isDelay);
        }
    }

    private void cancelTimer() {
        if (countDownTimer != null) {
            countDownTimer.cancel();
            countDownTimer = null;
        }
    }

    private void startCountDown(final long time, long start) {
        // Cancelling first ensures only one timer runs; a new MUSIC_TIMER replaces the old
        // countdown rather than adding a second one.
        cancelTimer();
        countDownTimer = new CountDownTimer(start, 1000) {
            @Override
            public void onTick(long millisUntilFinished) {
                onTickCountDown(millisUntilFinished);
            }

            @Override
            public void onFinish() {
                finishCountDown(time);
                // The listener is notified before the timer is cleared and, when isDelay is false,
                // before everything is torn down.
                cancelTimer();
                if (!isDelay) {
                    destory();
                }
            }
        }.start();
    }

    private void pause() {
        // Pausing only a playing player keeps a stopped or idle player from being published as
        // paused.
        if (mPlayer.isPlaying()) {
            mPlayer.pause();
            setState(PlaybackStateCompat.STATE_PAUSED);
        }
    }

    private void stop() {
        // The player is closed before it is destroyed.
        mPlayer.close();
        mPlayer.destroy();
    }

    private void seekTo(long position) {
        mPlayer.setPosition((int) position, false);
    }

    private void open(String url) {
        Log.d(TAG, "open: " + url);
        // Open failures are printed and swallowed, so the session and broadcast handlers that call
        // open never see an exception.
        try {
            mPlayer.open(url);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        String action = intent.getAction();
        Log.d(TAG, "onReceive: " + action);
        switch (action) {
            case "com.alvoza.music.play":
                requestToPlay();
                break;
            case "com.alvoza.music.pause":
                pause();
                break;
            case "com.alvoza.music.next":
                open(musicProvider.getRepeatUrl());
                break;
            case "com.alvoza.music.prev":
                open(musicProvider.getPreviousUrl());
                break;
            case "com.alvoza.music.exit":
            // Exit and delete broadcasts both tear playback down completely.
            case "com.alvoza.music.del":
                destory();
                break;
            case AudioManager.ACTION_AUDIO_BECOMING_NOISY:
                // The system sends this broadcast when audio is about to move to the speaker, such
                // as when headphones are unplugged, so playback pauses.
                if (mPlayer.isPlaying()) pause();
                break;
        }
    }

    private void destory() {
        cancelTimer();
        musicProvider.clear();
        mAudioFocusManager.releaseAudioFocus();
        // destory can be reached from the timer, the custom action and the broadcasts; the flag
        // makes unregistering happen once.
        if (mReceiverTag) {
            mReceiverTag = false;
            mContext.unregisterReceiver(this);
        }
        mContext.stopService(new Intent(mContext, MusicService.class));
        mMusicPlayManage.disConnected();
        // The player is stopped and destroyed last, after the service has been stopped and the
        // client disconnected.
        stop();
    }

    public interface CountDownListener {
        /**
         * time is the total countdown length passed in MUSIC_TIMER and millisUntilFinished is what
         * remains; isDelay tells whether finishing will end playback.
         */
        void onTick(final long time, final long millisUntilFinished, boolean isDelay);
        void onFinish(final long time, boolean isDelay);
    }
}
