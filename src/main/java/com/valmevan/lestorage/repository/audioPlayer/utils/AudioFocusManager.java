/*
 * Requests and releases media audio focus through a lazily built singleton, and turns focus events
 * into play or pause calls on one registered listener. requestAudioFocus sends a gain request with
 * media/music attributes that accepts delayed grants. An immediate grant plays at once; a delayed
 * answer sets a flag so the later gain event plays instead. Every loss pauses. The listener must
 * be set before requesting, or the play and pause calls go nowhere. releaseAudioFocus abandons the
 * latest request and clears the singleton, so the next getInstance builds a fresh manager without
 * a listener.
 */
package com.valmevan.lestorage.repository.audioPlayer.utils;

import android.content.Context;
import android.media.AudioAttributes;
import android.media.AudioFocusRequest;
import android.media.AudioManager;
import android.util.Log;

/**
 * 音频焦点管理的类
 */

public class AudioFocusManager implements AudioManager.OnAudioFocusChangeListener {
    private static final String TAG = "AudioFocusManager";
    private Context mContext;
    private AudioManager mAudioManager;
    private OnAudioFocusChangeListener onAudioFocusChangeListener;

    private AudioFocusRequest focusRequest;

    /**
     * True only between a DELAYED request result and the next GAIN event. It keeps a gain after a
     * transient loss from restarting playback.
     */
    private boolean delayedGrantPending;

    private static volatile AudioFocusManager instance;

    public void setOnAudioFocusChangeListener(OnAudioFocusChangeListener onAudioFocusChangeListener) {
        this.onAudioFocusChangeListener = onAudioFocusChangeListener;
    }

    /**
     * Double-checked locking on the volatile field; the manager is fully initialised before it is
     * published. The context matters only on the call that creates the instance.
     */
    public static AudioFocusManager getInstance(Context mContext) {
        if (instance == null) {
            synchronized (AudioFocusManager.class) {
                if (instance == null) {
                    AudioFocusManager manager = new AudioFocusManager();
                    manager.init(mContext);
                    instance = manager;
                }
            }
        }
        return instance;
    }

    private void init(Context mContext) {
        Log.d(TAG, "init...");
        // The application context keeps this long-lived singleton from holding an activity or
        // service.
        this.mContext = mContext.getApplicationContext();
        mAudioManager = (AudioManager) this.mContext.getSystemService(Context.AUDIO_SERVICE);
    }

    /**
     * 申请音频焦点
     */
    public int requestAudioFocus() {
        // 创建音频焦点请求对象

        AudioAttributes audioAttributes = new AudioAttributes.Builder()
                .setUsage(AudioAttributes.USAGE_MEDIA)
                .setContentType(AudioAttributes.CONTENT_TYPE_MUSIC)
                .build();

        // Each call replaces the stored request, so releaseAudioFocus abandons only the most
        // recent one.
        focusRequest = new AudioFocusRequest.Builder(AudioManager.AUDIOFOCUS_GAIN)
                .setAudioAttributes(audioAttributes)
                .setAcceptsDelayedFocusGain(true)
                .setOnAudioFocusChangeListener(this)
                .build();

        // 请求音频焦点
        int result = mAudioManager.requestAudioFocus(focusRequest);
        // Recomputed on every request, so a later immediate grant or failure clears an older
        // pending delay.
        delayedGrantPending = result == AudioManager.AUDIOFOCUS_REQUEST_DELAYED;
        // play() runs on an immediate grant, or later when a delayed grant arrives; the result is
        // also returned to the caller.
        if (result == AudioManager.AUDIOFOCUS_REQUEST_GRANTED) {
            play();
        } else {
            Log.e(TAG, "Audio focus request not granted");
        }
        return result;
    }

    /**
     * 释放焦点
     */
    public void releaseAudioFocus() {
        if (mAudioManager != null && focusRequest != null) {
            mAudioManager.abandonAudioFocusRequest(focusRequest);
        }
        // Clearing the singleton means this object and its listener are no longer returned by
        // getInstance.
        instance = null;
    }

    @Override
    public void onAudioFocusChange(int i) {
        Log.e("", "onAudioFocusChange === " + i);
        // Every kind of loss pauses, including the duckable one; a gain event only starts playback
        // for a pending delayed grant, so playback never resumes here on its own after a loss.
        switch (i) {
            case AudioManager.AUDIOFOCUS_GAIN:
                if (delayedGrantPending) {
                    delayedGrantPending = false;
                    play();
                }
                break;
            case AudioManager.AUDIOFOCUS_LOSS:
            case AudioManager.AUDIOFOCUS_LOSS_TRANSIENT:
            case AudioManager.AUDIOFOCUS_LOSS_TRANSIENT_CAN_DUCK:
                //暂停
                pause();
                break;

        }
    }

    /**
     * 播放
     */
    private void play() {
        if (onAudioFocusChangeListener != null) {
            onAudioFocusChangeListener.play();
        }
    }

    /**
     * 暂停
     */
    private void pause() {
        if (onAudioFocusChangeListener != null) {
            onAudioFocusChangeListener.pause();
        }
    }

    /**
     * Implemented by the player side to receive the play and pause decisions made from focus
     * results.
     */
    public interface OnAudioFocusChangeListener {

        void play();

        void pause();
    }

}
