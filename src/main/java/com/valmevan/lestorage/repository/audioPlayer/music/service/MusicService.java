/*
 * Runs the background media-browser service that owns the shared audio player and the media
 * session. onCreate goes through initData, which fetches the player, builds the session and then
 * gets the notification helper; its callback comes from a MusicPlaybackManager wrapping this
 * service, the player and the session. The helper must come after the session, because its first
 * initialisation reads getmMediaSession and calls getController on it. Browsing offers a fixed
 * root, and onDestroy tears down the player, notification, foreground state and session in that
 * order.
 */
package com.valmevan.lestorage.repository.audioPlayer.music.service;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.media.MediaBrowserCompat;
import android.support.v4.media.session.MediaSessionCompat;
import android.support.v4.media.session.PlaybackStateCompat;
import android.util.Log;

import androidx.media.MediaBrowserServiceCompat;

import com.valmevan.lestorage.repository.audioPlayer.music.MusicPlaybackManager;
import com.valmevan.lestorage.repository.audioPlayer.utils.NotifyHelper;
import com.valmevan.lestorage.repository.audioPlayer.xl.APlayerHelper;
import com.valmevan.lestorage.repository.audioPlayer.xl.CustomPlayer;

import java.util.List;

/**
 * 后台播放服务
 */
public class MusicService extends MediaBrowserServiceCompat {
    private static final String TAG = "MusicService";
    private CustomPlayer mediaPlayer;//音频播放器
    private MediaSessionCompat mMediaSession;
    private static final String MY_MEDIA_ROOT_ID = "media_root_id";
    private NotifyHelper notifyHelper;//通知

    @Override
    public void onCreate() {
        super.onCreate();
        initData();
    }

    /**
     * 初始化数据
     */
    public void initData() {
        Log.d(TAG, "initData: ===========================");
        initPlayer();
        initMediaSession();
        // Must stay after initMediaSession: NotifyHelper's first getInstance reads this service's
        // session and would hit a null one otherwise. Later calls return the existing helper and
        // ignore this service.
        notifyHelper = NotifyHelper.getInstance(this);
    }

    @Override
    public BrowserRoot onGetRoot(String s, int i, Bundle bundle) {
        return new BrowserRoot(MY_MEDIA_ROOT_ID, null);
    }

    @Override
    public void onLoadChildren(String s, Result<List<MediaBrowserCompat.MediaItem>> result) {
        // Detaching defers the reply, and nothing in this method sends a result afterwards.
        result.detach();
    }

    @Override
    public void onCustomAction(final String action, final Bundle extras, Result<Bundle> result) {
        super.onCustomAction(action, extras, result);

    }


    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        mediaPlayer.destroy();
        notifyHelper.stopNotification();
        // true also removes the foreground notification that NotifyHelper started with this
        // service.
        stopForeground(true);
        // Released last, after the player and notification that depend on it are gone.
        mMediaSession.release();
    }

    /**
     * 初始化播放器
     */
    private void initPlayer() {
        mediaPlayer = APlayerHelper.getInstance();
    }

    /**
     * 初始MediaSeesion
     */
    private void initMediaSession() {
        // Advertises the transport actions in one bitmask and starts in STATE_NONE at position 0
        // with normal speed 1.0.
        PlaybackStateCompat playbackState = new PlaybackStateCompat.Builder()
                .setActions(PlaybackStateCompat.ACTION_PLAY_PAUSE | PlaybackStateCompat.ACTION_PLAY
                        | PlaybackStateCompat.ACTION_PAUSE | PlaybackStateCompat.ACTION_SEEK_TO
                        | PlaybackStateCompat.ACTION_REWIND | PlaybackStateCompat.ACTION_FAST_FORWARD
                        | PlaybackStateCompat.ACTION_SKIP_TO_NEXT | PlaybackStateCompat.ACTION_SKIP_TO_PREVIOUS
                )
                .setState(PlaybackStateCompat.STATE_NONE, 0L, 1.0f)
                .build();

        mMediaSession = new MediaSessionCompat(this, TAG);
        mMediaSession.setFlags(MediaSessionCompat.FLAG_HANDLES_QUEUE_COMMANDS);
        mMediaSession.setPlaybackState(playbackState);
        mMediaSession.setMediaButtonReceiver(null);
        // Session commands are routed to the playback manager's callback, which drives the player
        // fetched in initPlayer, so initPlayer must run first.
        mMediaSession.setCallback(new MusicPlaybackManager(this, mediaPlayer, mMediaSession).getSessionCallback());
        // Publishing the token lets connected browser clients build controllers for this session.
        setSessionToken(mMediaSession.getSessionToken());
    }

    /**
     * Null until initMediaSession has run.
     */
    public MediaSessionCompat getmMediaSession() {
        return mMediaSession;
    }
}
