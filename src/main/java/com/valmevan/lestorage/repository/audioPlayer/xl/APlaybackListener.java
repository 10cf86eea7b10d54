/*
 * Callback contract for player events; APlayerHelper calls only onPlayStateChange, with AudioState
 * codes, and onSeekComplete.
 */
package com.valmevan.lestorage.repository.audioPlayer.xl;

public interface APlaybackListener {

    void onBuffer(int position);

    void onOpenProgress(int position);

    void onOpenComplete(boolean result);

    void onPlayComplete(String result);

    void onSeekComplete();

    void onPlayStateChange(int state);
}
