/*
 * Wraps one Android MediaPlayer behind the CustomPlayer contract and forwards its events to a
 * single APlaybackListener. getInstance builds the shared helper and calls initPlayer, which
 * creates the player and wires its callbacks. open resets the player, sets the URL and prepares it
 * asynchronously, and the prepared callback then starts playback. activityPause and activityResume
 * share a flag, so a resume restarts only playback that an activity pause stopped. destroy
 * releases the player and clears the singleton, so the next getInstance builds a fresh helper.
 */
package com.valmevan.lestorage.repository.audioPlayer.xl;

import android.media.MediaPlayer;
import android.text.TextUtils;
import android.util.Log;

public class APlayerHelper implements CustomPlayer {
    private static final String TAG = "APlayerHelper";

    private MediaPlayer mediaPlayer;
    private APlaybackListener aPlaybackListener;
    /**
     * Set only when activityPause actually paused a playing player; activityResume clears it on
     * every call.
     */
    private boolean pausedByActivity;
    /**
     * Cleared by destroy, which makes the next getInstance build a new helper.
     */
    private static volatile APlayerHelper instance;

    public APlayerHelper() {
    }

    public static APlayerHelper getInstance() {
        if (instance == null) {//双重校验
            synchronized (APlayerHelper.class) {
                if (instance == null) {
                    // Built and initialised in a local first and only then published through the
                    // volatile field, so no thread can get a helper whose player is still null.
                    APlayerHelper helper = new APlayerHelper();
                    helper.initPlayer();
                    instance = helper;
                }
            }
        }
        return instance;
    }

    @Override
    public void initPlayer() {
        // The null check makes repeated calls harmless; after destroy sets the player to null,
        // calling this again creates a new one.
        if (mediaPlayer == null) {
            mediaPlayer = new MediaPlayer();
            mediaPlayer.setOnCompletionListener(mp -> {
                if (aPlaybackListener != null)
                    aPlaybackListener.onPlayStateChange(AudioState.STATE_ENDED);
            });
            mediaPlayer.setOnPreparedListener(mp -> {
                // Playback starts as soon as preparation finishes, so open alone is enough to
                // begin playing a URL.
                play();
                if (aPlaybackListener != null)
                    aPlaybackListener.onPlayStateChange(AudioState.STATE_PLAYING);
            });
            mediaPlayer.setOnErrorListener((mp, what, extra) -> {
                if (aPlaybackListener != null)
                    aPlaybackListener.onPlayStateChange(AudioState.STATE_ERROR);
                // Returning true marks the error as handled, so MediaPlayer does not go on to call
                // the completion listener and no ENDED follows the ERROR state.
                return true;
            });
            mediaPlayer.setOnSeekCompleteListener(mp -> {
                if (aPlaybackListener != null)
                    aPlaybackListener.onSeekComplete();
            });
        }
    }

    /**
     * State codes passed to onPlayStateChange and returned by getState.
     */
    public static class AudioState {
        public static final int STATE_IDLE = 0;
        public static final int STATE_BUFFERING = 1;
        public static final int STATE_READY = 2;
        public static final int STATE_PAUSED = 3;
        public static final int STATE_PLAYING = 4;
        public static final int STATE_ENDED = 5;
        public static final int STATE_ERROR = 6;
    }

    @Override
    public String getConfig(int i) {
        return "";
    }

    @Override
    public int open(String url) {
        // Returns -1 before initPlayer, after destroy, or for a null or empty URL; 0 means only
        // that preparation was started, not that it succeeded.
        if (mediaPlayer == null || TextUtils.isEmpty(url))
            return -1;
        Log.d(TAG, "open: url : " + url);
        try {
            // reset returns the player to the idle state that setDataSource requires, so the same
            // player can open one URL after another.
            mediaPlayer.reset();
            mediaPlayer.setDataSource(url);
            mediaPlayer.prepareAsync();
        } catch (Exception e) {
            e.printStackTrace();
            // Failures from reset, setDataSource or prepareAsync give -1 here; errors during the
            // asynchronous preparation arrive later through the error listener instead.
            return -1;
        }
        return 0;
    }

    @Override
    public void play() {
        if (mediaPlayer != null)
            mediaPlayer.start();
    }

    @Override
    public void pause() {
        if (mediaPlayer != null && mediaPlayer.isPlaying())
            mediaPlayer.pause();
    }

    @Override
    public void activityPause() {
        if (mediaPlayer != null && mediaPlayer.isPlaying()) {
            mediaPlayer.pause();
            pausedByActivity = true;
        }
    }

    @Override
    public void activityResume() {
        if (mediaPlayer != null && pausedByActivity && !mediaPlayer.isPlaying())
            mediaPlayer.start();
        // Cleared on every call, so only the first resume after an activity pause can restart
        // playback, and a later pause by the user stays paused.
        pausedByActivity = false;
    }

    @Override
    public void close() {
        if (mediaPlayer != null)
            mediaPlayer.stop();
    }

    @Override
    public void destroy() {
        aPlaybackListener = null;
        if (mediaPlayer != null) {
            mediaPlayer.release();
            mediaPlayer = null;
        }
        instance = null;
    }

    @Override
    public boolean isPlaying() {
        if (mediaPlayer != null)
            return mediaPlayer.isPlaying();
        return false;
    }

    @Override
    public boolean isPaused() {
        // True whenever a player exists but is not playing, which covers idle, stopped and ended
        // as well as paused; false only when there is no player.
        if (mediaPlayer != null)
            return !mediaPlayer.isPlaying();
        return false;
    }

    @Override
    public int getState() {
        // Checks run in order: playing wins, then position 0 reads as IDLE, then a position equal
        // to a positive duration reads as ENDED, then any other positive position reads as PAUSED.
        // With duration 30000, a player stopped at 30000 gives ENDED and one stopped at 12000
        // gives PAUSED.
        if (mediaPlayer != null) {
            if (mediaPlayer.isPlaying())
                return AudioState.STATE_PLAYING;
            else if (mediaPlayer.getCurrentPosition() == 0)
                return AudioState.STATE_IDLE;
            else if (mediaPlayer.getDuration() > 0 && mediaPlayer.getCurrentPosition() == mediaPlayer.getDuration())
                return AudioState.STATE_ENDED;
            else if (mediaPlayer.getCurrentPosition() > 0 && !mediaPlayer.isPlaying())
                return AudioState.STATE_PAUSED;
            else
                return AudioState.STATE_BUFFERING;
        }
        // -1 means no player exists and matches none of the AudioState codes.
        return -1;
    }

    @Override
    public int getDuration() {
        if (mediaPlayer != null)
            return mediaPlayer.getDuration();
        return 0;
    }

    @Override
    public int getPosition() {
        if (mediaPlayer != null)
            return mediaPlayer.getCurrentPosition();
        return 0;
    }

    @Override
    public void setPosition(int position, boolean isForce) {
        // Ignored when there is no player, when the duration is 0 or negative, or when the
        // position is negative; isForce does not change the behaviour.
        if (mediaPlayer == null || getDuration() <= 0 || position < 0)
            return;
        // seekTo returns at once, and completion arrives later through onSeekComplete.
        mediaPlayer.seekTo(position);
    }

    @Override
    public void setPlaybackListener(APlaybackListener aPlaybackListener) {
        this.aPlaybackListener = aPlaybackListener;
    }

    @Override
    public int setConfig(int i, String value) {
        return 0;
    }
}
