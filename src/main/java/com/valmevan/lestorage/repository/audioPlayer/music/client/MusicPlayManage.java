/*
 * Keeps one process-wide client that connects to MusicService through a MediaBrowserCompat, builds
 * a MediaControllerCompat once the connection succeeds, and relays the controller's playback,
 * metadata and queue events to every registered OnPlayBackListener. getInstance starts the
 * connection, onConnected subscribes to the root id and creates the controller, and only then do
 * the transport methods do anything; before that they silently return. Listeners added after
 * connection get the current state replayed at once. It also tracks activities to finish on
 * teardown and stores a countdown listener for other code to read. disConnected tears everything
 * down and drops the singleton, so the next getInstance connects again.
 */
package com.valmevan.lestorage.repository.audioPlayer.music.client;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Context;
import android.os.Bundle;
import android.support.v4.media.MediaBrowserCompat;
import android.support.v4.media.MediaDescriptionCompat;
import android.support.v4.media.MediaMetadataCompat;
import android.support.v4.media.session.MediaControllerCompat;
import android.support.v4.media.session.MediaSessionCompat;
import android.support.v4.media.session.PlaybackStateCompat;

import com.valmevan.lestorage.repository.audioPlayer.music.MusicPlaybackManager;
import com.valmevan.lestorage.repository.audioPlayer.music.service.MusicService;

import java.util.ArrayList;
import java.util.List;

public class MusicPlayManage {
    private static final String TAG = MusicPlayManage.class.getSimpleName();

    private static volatile MusicPlayManage instance = null;

    /**
     * init runs only on the call that creates the instance, so the context passed on later calls
     * is ignored until disConnected clears the instance.
     */
    public static MusicPlayManage getInstance(Context context) {
        if (instance == null) {
            synchronized (MusicPlayManage.class) {
                if (instance == null) {
                    instance = new MusicPlayManage();
                    instance.init(context);
                }
            }
        }
        return instance;
    }

    private boolean isNotify = true;
    private Class<? extends Activity> playActivityClass;
    /**
     * Listeners are notified in registration order; a listener added twice receives every event
     * twice, since the list does not reject duplicates.
     */
    private ArrayList<OnPlayBackListener> onPlayBackListeners = new ArrayList<>();
    /**
     * Activities registered through addActivity; disConnected finishes those still alive and
     * empties the list.
     */
    private ArrayList<Activity> activities = new ArrayList<>();

    public void enableNotify(boolean notify, Class<? extends Activity> playActivityClass) {
        this.isNotify = notify;
        this.playActivityClass = playActivityClass;
    }

    public Class<? extends Activity> getPlayActivityClass() {
        return playActivityClass;
    }

    public void setNotify(boolean notify) {
        isNotify = notify;
    }

    public boolean isNotify() {
        return isNotify;
    }

    public void addPlayBack(OnPlayBackListener onPlayBackListener) {
        this.onPlayBackListeners.add(onPlayBackListener);
        // Once a controller exists, a late listener is handed the connection flag, playback state
        // and metadata right away instead of waiting for the next change; state and metadata may
        // be null if the session has none yet.
        if (mMediaController != null) {
            onPlayBackListener.onConnected(isConnected());
            onPlayBackListener.onMediaPlaybackStateChanged(getPlaybackState());
            onPlayBackListener.onMediaMetadataChanged(getMetadata());
        }
    }

    public void removePlayBack(OnPlayBackListener onPlayBackListener) {
        this.onPlayBackListeners.remove(onPlayBackListener);
    }

    /**
     * The application context is kept so the singleton does not hold on to an activity; connect is
     * asynchronous and its result arrives in mConnectionCallback.
     */
    public void init(Context context) {
        mContext = context.getApplicationContext();
        mMediaBrowser = new MediaBrowserCompat(mContext,
                new ComponentName(mContext, MusicService.class), mConnectionCallback, null);
        mMediaBrowser.connect();
    }

    /**
     * Listeners hear onDestory before the list is cleared, and the controller callback is
     * unregistered before disconnecting so no further events reach the cleared lists. The instance
     * is dropped even when no browser was ever created.
     */
    public void disConnected() {
        if (mMediaBrowser != null) {
            onDestoryBack();
            onPlayBackListeners.clear();
            for (Activity activity : activities) {
                if (activity != null && !activity.isFinishing()) {
                    activity.finish();
                }
            }
            activities.clear();
            if (mMediaController != null) {
                mMediaController.unregisterCallback(mMediaControllerCallback);
            }
            mMediaBrowser.disconnect();
        }
        instance = null;
    }

    private MediaBrowserCompat.ConnectionCallback mConnectionCallback = new MediaBrowserCompat.ConnectionCallback() {
        @Override
        public void onConnected() {
            // The root id serves as the subscription id; unsubscribing first keeps a repeated
            // connection from adding a second subscription for the same id.
            String mediaId = getMediaId();
            mMediaBrowser.unsubscribe(mediaId);
            mMediaBrowser.subscribe(mediaId, mSubscriptionCallback);

            // If building the controller throws, the exception is only printed and the transport
            // methods stay no-ops, but listeners are still told onConnected.
            try {
                mMediaController = new MediaControllerCompat(mContext, mMediaBrowser.getSessionToken());
                mMediaController.registerCallback(mMediaControllerCallback);
                mTransportControls = mMediaController.getTransportControls();
            } catch (Exception e) {
                e.printStackTrace();
            }
            onConnectedBack();
        }

        @Override
        public void onConnectionFailed() {

        }
    };


    private final MediaBrowserCompat.SubscriptionCallback mSubscriptionCallback = new MediaBrowserCompat.SubscriptionCallback() {

        // Loaded children are ignored; the subscription result is not used by this class.
        @Override
        public void onChildrenLoaded(String parentId,
                                     List<MediaBrowserCompat.MediaItem> children) {

        }
    };

    /**
     * Each controller event is forwarded unchanged to every registered listener.
     */
    private final MediaControllerCompat.Callback mMediaControllerCallback = new MediaControllerCompat.Callback() {
        @Override
        public void onPlaybackStateChanged(PlaybackStateCompat state) {
            onMediaPlaybackStateChangedBack(state);
        }

        @Override
        public void onMetadataChanged(MediaMetadataCompat metadata) {
            onMetadataChangedBack(metadata);
        }

        @Override
        public void onQueueChanged(List<MediaSessionCompat.QueueItem> queue) {
            onQueueChangedBack(queue);
        }
    };

    private MediaBrowserCompat mMediaBrowser;
    private MediaControllerCompat mMediaController;
    private MediaControllerCompat.TransportControls mTransportControls;
    private Context mContext;

    /**
     * True only after connect has succeeded and before disconnect.
     */
    public boolean isConnected() {
        return mMediaBrowser != null && mMediaBrowser.isConnected();
    }


    public String getMediaId() {
        if (mMediaBrowser != null) {
            return mMediaBrowser.getRoot();
        }
        return null;
    }

    /**
     * Acts as a toggle: when the current state is STATE_PLAYING it pauses, and in any other state,
     * including no state at all, it sends play.
     */
    public void play() {
        if (mTransportControls != null) {
            if (isPlaying()) {
                pause();
            } else {
                mTransportControls.play();
            }
        }
    }

    public void pause() {
        if (mTransportControls != null) {
            mTransportControls.pause();
        }
    }

    public void stop() {
        if (mTransportControls != null) {
            mTransportControls.stop();
        }
    }

    /**
     * Asks the service to run its destroy custom action; no extras are sent.
     */
    public void exit() {
        if (mTransportControls != null) {
            mTransportControls.sendCustomAction(CUSTOM_ACTION_MUSIC_DESTORY, null);
        }
    }

    public void skipToPrevious() {
        if (mTransportControls != null) {
            mTransportControls.skipToPrevious();
        }
    }

    public void skipToNext() {
        if (mTransportControls != null) {
            mTransportControls.skipToNext();
        }
    }

    public void seekTo(long pos) {
        if (mTransportControls != null) {
            mTransportControls.seekTo(pos);
        }
    }

    public void setRepeatMode(int repeatMode) {
        if (mTransportControls != null) {
            mTransportControls.setRepeatMode(repeatMode);
        }
    }

    public void playFromMediaId(String mediaId, Bundle extras) {
        if (mTransportControls != null) {
            mTransportControls.playFromMediaId(mediaId, extras);
        }
    }

    public void addQueueItem(MediaDescriptionCompat description) {
        if (mMediaController != null) {
            mMediaController.addQueueItem(description);
        }
    }

    /**
     * The keys "time" and "isDelay" must match the names the service reads from the custom
     * action's bundle.
     */
    public void setTimer(long time, boolean isDelay) {
        if (mTransportControls != null) {
            Bundle bundle = new Bundle();
            bundle.putLong("time", time);
            bundle.putBoolean("isDelay", isDelay);
            mTransportControls.sendCustomAction(CUSTOM_ACTION_MUSIC_TIMER, bundle);
        }
    }

    /**
     * Sends only the "isDelay" flag, without a time, under a separate action name.
     */
    public void setTimerDelay(boolean isDelay) {
        if (mTransportControls != null) {
            Bundle bundle = new Bundle();
            bundle.putBoolean("isDelay", isDelay);
            mTransportControls.sendCustomAction(CUSTOM_ACTION_MUSIC_TIMER_DELAY, bundle);
        }
    }

    /**
     * Activities already finishing are skipped so disConnected does not finish them again; the
     * same activity can still be added more than once.
     */
    public void addActivity(Activity activity) {
        if (activity != null && !activity.isFinishing()) {
            activities.add(activity);
        }
    }

    public void removeActivity(Activity activity) {
        activities.remove(activity);
    }

    /**
     * Only stored and returned here; nothing in this class calls it.
     */
    private MusicPlaybackManager.CountDownListener countDownListener;

    public MusicPlaybackManager.CountDownListener getCountDownListener() {
        return countDownListener;
    }

    public void setCountDownListener(MusicPlaybackManager.CountDownListener countDownListener) {
        this.countDownListener = countDownListener;
    }

    /**
     * Null until the controller has been created.
     */
    public PlaybackStateCompat getPlaybackState() {
        if (mMediaController != null) {
            return mMediaController.getPlaybackState();
        }
        return null;
    }

    public MediaMetadataCompat getMetadata() {
        if (mMediaController != null) {
            return mMediaController.getMetadata();
        }
        return null;
    }

    /**
     * False whenever there is no playback state, for example before connection.
     */
    public boolean isPlaying() {
        PlaybackStateCompat state = getPlaybackState();
        return state != null && state.getState() == PlaybackStateCompat.STATE_PLAYING;
    }


    private void onDestoryBack() {
        for (OnPlayBackListener onPlayBackListener : this.onPlayBackListeners) {
            onPlayBackListener.onDestory();
        }
    }

    private void onConnectedBack() {
        for (OnPlayBackListener onPlayBackListener : this.onPlayBackListeners) {
            onPlayBackListener.onConnected(isConnected());
        }
    }

    /**
     * Public so other code can push a state to all listeners without going through the controller.
     */
    public void onMediaPlaybackStateChangedBack(PlaybackStateCompat state) {
        for (OnPlayBackListener onPlayBackListener : this.onPlayBackListeners) {
            onPlayBackListener.onMediaPlaybackStateChanged(state);
        }
    }

    public void onMetadataChangedBack(MediaMetadataCompat metadata) {
        for (OnPlayBackListener onPlayBackListener : this.onPlayBackListeners) {
            onPlayBackListener.onMediaMetadataChanged(metadata);
        }
    }

    private void onQueueChangedBack(List<MediaSessionCompat.QueueItem> queue) {
        for (OnPlayBackListener onPlayBackListener : this.onPlayBackListeners) {
            onPlayBackListener.onQueueChanged(queue);
        }
    }

    /**
     * Action names shared with the service; the service matches on these exact strings, so
     * changing one here breaks the matching action.
     */
    public static final String CUSTOM_ACTION_MUSIC_DESTORY = "com.alvoza.music.client.MUSIC_DESTORY";
    public static final String CUSTOM_ACTION_MUSIC_TIMER = "com.alvoza.music.client.MUSIC_TIMER";
    public static final String CUSTOM_ACTION_MUSIC_TIMER_DELAY = "com.alvoza.music.client.MUSIC_TIMER_DELAY";
}
