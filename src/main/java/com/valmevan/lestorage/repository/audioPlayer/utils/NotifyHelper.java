/*
 * Keeps a media-style notification for the music service in step with playback. A singleton built
 * from the service reads its session and registers a playback listener with MusicPlayManage. The
 * first metadata change creates the builder and puts the service in the foreground; each metadata
 * change sets title and artist and loads the cover through Glide into one shared target. That
 * target's ready or failed callback sets the large icon and posts the notification. State changes
 * rebuild the action buttons and post at once only when a usable cached cover exists. Posting
 * happens only while the session is active and MusicPlayManage allows notifications.
 */
package com.valmevan.lestorage.repository.audioPlayer.utils;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ServiceInfo;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.support.v4.media.MediaMetadataCompat;
import android.support.v4.media.session.MediaControllerCompat;
import android.support.v4.media.session.MediaSessionCompat;
import android.support.v4.media.session.PlaybackStateCompat;
import android.util.Log;

import androidx.core.app.NotificationCompat;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.bumptech.glide.request.RequestOptions;
import com.bumptech.glide.request.target.CustomTarget;
import com.bumptech.glide.request.transition.Transition;
import com.valmevan.lestorage.R;
import com.valmevan.lestorage.repository.audioPlayer.music.client.MusicPlayManage;
import com.valmevan.lestorage.repository.audioPlayer.music.client.OnPlayBackListener;
import com.valmevan.lestorage.repository.audioPlayer.music.service.MusicService;

import java.util.List;

/**
 * 通知栏集合管理类
 */
public class NotifyHelper {
    private static final String TAG = "NotifyHelper";

    /**
     * Intent actions broadcast by the notification's buttons, its cancel button and its delete
     * intent.
     */
    public static final String ACTION_NEXT = "com.alvoza.music.next";//下一个
    public static final String ACTION_PLAY = "com.alvoza.music.play";//播放
    public static final String ACTION_PAUSE = "com.alvoza.music.pause";//暂停
    public static final String ACTION_PREV = "com.alvoza.music.prev";//上一个
    public static final String ACTION_EXIT = "com.alvoza.music.exit";//退出通知栏
    public static final String ACTION_DEL = "com.alvoza.music.del";//删除 通知

    /**
     * Every PendingIntent here shares this request code; they stay distinct because their Intents
     * differ by action.
     */
    private static final int REQUEST_CODE = 110;
    /**
     * The same ID is used for startForeground, notify and cancel, so all of them address one
     * notification.
     */
    private static final int NOTIFICATION_ID = 455;
    // 通知栏ID 和名称
    private static final String CHANNEL_ID = "播放控制";
    private MediaSessionCompat mediaSessionCompat;
    private MediaControllerCompat mMediaController;
    private NotificationCompat.Builder builder;
    private androidx.media.app.NotificationCompat.MediaStyle mMediaStyle;

    private Context mContext;
    private MusicService mMusicService;
    private NotificationManager mNotificationManager;
    private MusicPlayManage musicPlayManage;

    private static volatile NotifyHelper instance;

    /**
     * The service's session must already exist, because init reads it; later calls return the
     * existing helper and ignore their argument.
     */
    public static NotifyHelper getInstance(MusicService musicService) {
        if (instance == null) {
            synchronized (NotifyHelper.class) {
                if (instance == null) {
                    NotifyHelper helper = new NotifyHelper();
                    helper.init(musicService);
                    instance = helper;
                }
            }
        }
        return instance;
    }

    private void init(MusicService musicService) {
        this.mMusicService = musicService;
        mContext = mMusicService.getApplicationContext();
        mediaSessionCompat = mMusicService.getmMediaSession();
        mMediaController = mediaSessionCompat.getController();
        mNotificationManager = (NotificationManager) mMusicService.getSystemService(Context.NOTIFICATION_SERVICE);
        musicPlayManage = MusicPlayManage.getInstance(mContext);
        // From here, playback state and metadata callbacks drive every notification update.
        musicPlayManage.addPlayBack(onPlayBackListener);

        // Removes any notification left under the same ID before this helper builds its own.
        stopNotification();

        // One target is reused for every cover load, so clearing it in updateNotifyData cancels
        // the previous load before a new one starts.
        customTarget = new CustomTarget<Bitmap>() {
            @Override
            public void onResourceReady(Bitmap resource, Transition<? super Bitmap> transition) {
                // 这里就拿到了网络加载的 Bitmap 对象，赋值给 cachedBitmap
                cachedBitmap = resource;
                if (builder != null) {
                    builder.setLargeIcon(cachedBitmap);
                    startNotification();
                }
            }

            @Override
            public void onLoadCleared(Drawable placeholder) {

            }

            @Override
            public void onLoadFailed(Drawable errorDrawable) {
                // On a failed load the default cover drawable is decoded and used, so the
                // notification is still posted.
                cachedBitmap = BitmapFactory.decodeResource(mContext.getResources(), R.drawable.icon_music_cover_default);
                if (builder != null) {
                    builder.setLargeIcon(cachedBitmap);
                    startNotification();
                }
            }
        };
    }

    /**
     * 创建通知栏
     */
    private void createNotification() {
        // The channel must exist before the builder posts under CHANNEL_ID.
        createNotificationChannel();
        mMediaStyle = new androidx.media.app.NotificationCompat.MediaStyle();
        // Binding the session token lets the system media controls follow the session; the cancel
        // button broadcasts ACTION_EXIT.
        mMediaStyle.setMediaSession(mediaSessionCompat.getSessionToken())
                .setCancelButtonIntent(PendingIntent.getBroadcast(mContext, REQUEST_CODE, new Intent(ACTION_EXIT), PendingIntent.FLAG_CANCEL_CURRENT | PendingIntent.FLAG_IMMUTABLE))
                .setShowCancelButton(true);

        builder = new NotificationCompat.Builder(mContext, CHANNEL_ID);
        builder.setStyle(mMediaStyle)
                .setSmallIcon(R.drawable.icon_music_cover_default)
                .setVisibility(NotificationCompat.VISIBILITY_PUBLIC)
                .setShowWhen(false)
                .setGroupSummary(false)
                .setGroup("eli")
                .setPriority(NotificationCompat.PRIORITY_DEFAULT)
                .setDefaults(NotificationCompat.DEFAULT_ALL)
                .setVibrate(null)
                .setSound(null)
                .setOngoing(true)
                .setAutoCancel(false);
        // A dismissed notification broadcasts ACTION_DEL.
        builder.setDeleteIntent(PendingIntent.getBroadcast(mContext, REQUEST_CODE, new Intent(ACTION_DEL), PendingIntent.FLAG_CANCEL_CURRENT | PendingIntent.FLAG_IMMUTABLE));

        // A tap opens the play screen only when MusicPlayManage has a play activity class set.
        if (musicPlayManage.getPlayActivityClass() != null) {
            //正常点击跳转
            Intent intent = new Intent(mContext, musicPlayManage.getPlayActivityClass());
            PendingIntent pendingIntent;
            // On Android 12 and later the content intent is built immutable; on older versions it
            // is marked mutable.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
                pendingIntent = PendingIntent.getActivity(mContext, REQUEST_CODE, intent, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
            } else {
                pendingIntent = PendingIntent.getActivity(mContext, REQUEST_CODE, intent, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_MUTABLE);
            }
            builder.setContentIntent(pendingIntent);
        }

        // The service enters the foreground here with the bare builder, skipping the active and
        // isNotify checks in startNotification. Title, actions and cover arrive through later
        // updates. From Android 10 the media-playback service type is passed.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            mMusicService.startForeground(NOTIFICATION_ID, getNotification(), ServiceInfo.FOREGROUND_SERVICE_TYPE_MEDIA_PLAYBACK);
        } else {
            mMusicService.startForeground(NOTIFICATION_ID, getNotification());
        }

    }

    /**
     * Last cover loaded, or the default cover after a failure. It is reused by state updates and
     * is not reset when a new load starts.
     */
    private Bitmap cachedBitmap;
    private CustomTarget<Bitmap> customTarget;


    /**
     * 创建更新Action。
     *
     * @param state 播放状态
     */
    private void updateActions(int state) {
        // The builder is null until the first metadata change, so state changes before then add no
        // actions.
        if (builder == null) {
            return;
        }
        // Clearing the builder's action list first makes each update replace the buttons instead
        // of appending to them.
        builder.mActions.clear();
        // 上一个
        builder.addAction(R.drawable.play_previous, mContext.getString(R.string.notification_pre), PendingIntent.getBroadcast(mContext, REQUEST_CODE, new Intent(ACTION_PREV), PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE));
        // 播放和暂停
        if (state == PlaybackStateCompat.STATE_PLAYING) {
            builder.addAction(R.drawable.pause, mContext.getString(R.string.notification_pause), PendingIntent.getBroadcast(mContext, REQUEST_CODE, new Intent(ACTION_PAUSE), PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE));
        } else {
            builder.addAction(R.drawable.play, mContext.getString(R.string.notification_play), PendingIntent.getBroadcast(mContext, REQUEST_CODE, new Intent(ACTION_PLAY), PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE));
        }
        // 下一个
        builder.addAction(R.drawable.play_next, mContext.getString(R.string.notification_next), PendingIntent.getBroadcast(mContext, REQUEST_CODE, new Intent(ACTION_NEXT), PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE));
        // On devices whose brand is "samsung" the exit button is left out, giving three actions
        // instead of four.
        if (!"samsung".equalsIgnoreCase(Build.BRAND)) {
            // 退出
            builder.addAction(R.drawable.close, mContext.getString(R.string.notification_exit), PendingIntent.getBroadcast(mContext, REQUEST_CODE, new Intent(ACTION_EXIT), PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE));
        }
        // Compact view shows index 1 (play or pause) and index 2 (next); previous is 0 and exit,
        // when present, is 3.
        mMediaStyle.setShowActionsInCompactView(1, 2);
    }

    /**
     * 开始显示通知栏
     */
    public void startNotification() {
        // If the session is inactive or notifications are off, nothing is posted and builder
        // changes wait for the next call.
        if (mediaSessionCompat.isActive() && musicPlayManage.isNotify()) {
            mNotificationManager.notify(NOTIFICATION_ID, getNotification());
        }
    }


    /**
     * 取消通知栏
     */
    public void stopNotification() {
        // An IllegalArgumentException from cancel is printed and swallowed, so stopping never
        // throws it.
        try {
            mNotificationManager.cancel(NOTIFICATION_ID);
        } catch (IllegalArgumentException e) {
            e.printStackTrace();
        }

    }

    /**
     * Only the state, metadata and destroy callbacks act; connection and queue changes are
     * ignored.
     */
    private final OnPlayBackListener onPlayBackListener = new OnPlayBackListener() {
        @Override
        public void onConnected(boolean result) {

        }

        @Override
        public void onMediaPlaybackStateChanged(PlaybackStateCompat state) {
            updateNotifyState(state);
        }

        @Override
        public void onMediaMetadataChanged(MediaMetadataCompat metadata) {
            updateNotifyData(metadata);
        }

        @Override
        public void onQueueChanged(List<MediaSessionCompat.QueueItem> queue) {

        }

        @Override
        public void onDestory() {
            stopNotification();
            // Clearing the singleton lets the next getInstance bind a new service and session.
            instance = null;
        }
    };

    /**
     * A null state is ignored.
     */
    private void updateNotifyState(PlaybackStateCompat state) {
        if (state == null) {
            return;
        }
        updateActions(state.getState());
        // cachedBitmap is only set in the target callbacks, which run after the builder exists, so
        // the builder is not null here. After a track change and before its cover loads, the
        // previous cover is still used.
        if (cachedBitmap != null && !cachedBitmap.isRecycled()) {
            // Bitmap 已缓存并有效，直接设置并启动或更新通知
            builder.setLargeIcon(cachedBitmap);
            startNotification();

        } else {
            // Bitmap 未加载: the cover load still in flight posts the notification, with these
            // actions, once it ends.
        }
    }

    private void updateNotifyData(MediaMetadataCompat mediaMetadata) {
        if (mediaMetadata == null) {
            return;
        }
        // The first non-null metadata builds the notification and starts the foreground service.
        if (builder == null) {
            createNotification();
        }

        // Cancels any load still pending on the shared target so an older cover cannot land after
        // the new title.
        Glide.with(mContext).clear(customTarget);
        builder.setContentTitle(mediaMetadata.getString(MediaMetadataCompat.METADATA_KEY_TITLE))
                .setContentText(mediaMetadata.getString(MediaMetadataCompat.METADATA_KEY_ARTIST));
        loadCover(mediaMetadata.getString(MediaMetadataCompat.METADATA_KEY_ART_URI));
    }

    /**
     * 加载封面
     *
     * @param url 地址
     */
    private void loadCover(String url) {
        // The bitmap is cached on disk in both source and transformed form. Its result reaches the
        // shared target's ready or failed callback.
        Glide.with(mContext)
                .asBitmap()
                .load(url)

                .apply(new RequestOptions()
                        .placeholder(R.drawable.icon_music_cover_default)
                        .diskCacheStrategy(DiskCacheStrategy.ALL)
                )
                .into(customTarget);
    }

    /**
     * 创建通知渠道
     * 在 Android 8.0 及以上版本中创建通知时，必须指定一个有效的通知渠道
     */
    private void createNotificationChannel() {
        // The channel is created only once; later calls leave an existing channel unchanged. It is
        // built with IMPORTANCE_HIGH, but importance is set to IMPORTANCE_DEFAULT before
        // registration, so DEFAULT is what gets registered, with sound, lights, vibration and
        // badge off.
        if (mNotificationManager.getNotificationChannel(CHANNEL_ID) == null) {
            // IMPORTANCE_DEFAULT 代表有声音，IMPORTANCE_LOW 就没有声音了
            NotificationChannel channel = new NotificationChannel(CHANNEL_ID, mContext.getString(R.string.notification_channel), NotificationManager.IMPORTANCE_HIGH);
            channel.setDescription(mContext.getString(R.string.notification_channel_description));
            channel.setImportance(NotificationManager.IMPORTANCE_DEFAULT);
            channel.setSound(null, null);
            channel.enableLights(false);
            channel.enableVibration(false);
            channel.setShowBadge(false);
            mNotificationManager.createNotificationChannel(channel);
        }
        // This only logs whether notifications are enabled; it does not change any behaviour.
        if (mNotificationManager.areNotificationsEnabled()) {
            Log.d("Notification", "Notification permission is granted");
        } else {
            Log.d("Notification", "Notification permission is not granted");
        }
    }

    /**
     * Needs the builder from createNotification; both callers run only once it exists.
     */
    private Notification getNotification() {
        return builder.build();
    }

}
