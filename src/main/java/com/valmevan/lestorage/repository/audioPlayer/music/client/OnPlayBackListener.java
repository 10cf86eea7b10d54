/*
 * Callbacks through which MusicPlayManage passes connection status, playback state, metadata,
 * queue changes and teardown to its users; state and metadata arguments may be null.
 */
package com.valmevan.lestorage.repository.audioPlayer.music.client;

import android.support.v4.media.MediaMetadataCompat;
import android.support.v4.media.session.MediaSessionCompat;
import android.support.v4.media.session.PlaybackStateCompat;

import java.util.List;

public interface OnPlayBackListener {
    void onMediaMetadataChanged(MediaMetadataCompat metadata);
    void onMediaPlaybackStateChanged(PlaybackStateCompat state);
    void onQueueChanged(List<MediaSessionCompat.QueueItem> queue);
    void onDestory();
    void onConnected(boolean isConnected);
}
