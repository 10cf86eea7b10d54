/*
 * Plays generated WAV files through the app's player and checks that the player screen, the
 * floating window and the media notification all drive MusicService. The files are written once
 * per class. Each test opens the device's file list, tells Robolectric's MediaPlayer the length of
 * every file, and taps one. State is read by polling the playback state that MusicPlayManage
 * holds. The service and that singleton outlive a single test, so the @After exit is what lets
 * each test start with nothing playing.
 */
package com.valmevan.lestorage.ui.media;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.os.Looper;
import android.support.v4.media.session.PlaybackStateCompat;
import android.view.View;
import android.view.WindowManagerGlobal;
import android.widget.SeekBar;
import android.widget.TextView;

import com.valmevan.lestorage.MyApplication;
import com.valmevan.lestorage.R;
import com.valmevan.lestorage.Ui;
import com.valmevan.lestorage.WithStandIns;
import com.valmevan.lestorage.repository.audioPlayer.music.client.MusicPlayManage;
import com.valmevan.lestorage.repository.audioPlayer.music.service.MusicService;
import com.valmevan.lestorage.ui.pssd.MainActivity;

import java.io.File;
import java.io.IOException;
import java.lang.reflect.Proxy;
import java.util.ArrayList;
import java.util.List;

import org.junit.After;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowSettings;
import org.robolectric.util.ReflectionHelpers;

import standin.HostMediaController;

/** Audio files from the file list play through MusicService, streamed from the device. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = HostMediaController.class)
public class AudioPlayerTest extends WithStandIns {
    /**
     * Lengths of 70, 90 and 80 seconds give the totals "01:10", "01:30" and "01:20", so the title
     * and total shown tell which file is loaded.
     */
    @BeforeClass
    public static void putFiles() throws IOException {
        Media.wav(new File(folder, "public/disk1/a.wav"), 70);
        Media.wav(new File(folder, "public/disk1/b.wav"), 90);
        Media.wav(new File(folder, "public/disk1/c.wav"), 80);
    }

    /** Playback ends as the app's exit does, so that the next test starts with none. */
    @After
    public void exitPlay() {
        MyApplication.getInstance().exitPlay();
        // Runs the work that exitPlay posts to the main thread before the next test begins.
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Opens the audio file from the file list: the player screen. */
    private static AudioPlayerActivity play(String name) throws Exception {
        MainActivity main = Ui.openDevice();
        // All three lengths are registered, because next and previous move to the neighbouring
        // files, not just the one tapped.
        for (String path : new String[]{"public/disk1/a.wav", "public/disk1/b.wav", "public/disk1/c.wav"}) {
            Media.hostLearns(path);
        }
        VideoPlayerTest.tapFile(main, name);
        return Ui.next(AudioPlayerActivity.class);
    }

    private static String text(AudioPlayerActivity player, int id) {
        return ((TextView) player.findViewById(id)).getText().toString();
    }

    private static int state() {
        PlaybackStateCompat state = MusicPlayManage.getInstance(RuntimeEnvironment.getApplication()).getPlaybackState();
        // Gives -1 while no playback state exists yet, so the waits keep polling instead of
        // failing on null.
        return state == null ? -1 : state.getState();
    }

    /** A user's tap: the player drops taps that come within 500 ms of the one before. */
    private static void tap(AudioPlayerActivity player, int id) throws InterruptedException {
        // Waiting 600 ms puts each tap 100 ms past the 500 ms window, so the player never drops
        // it.
        Thread.sleep(600);
        player.findViewById(id).performClick();
    }

    /** The notifications shown. */
    private static List<Notification> notifications() {
        Application app = RuntimeEnvironment.getApplication();
        return shadowOf((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE)).getAllNotifications();
    }

    private static long position() {
        // No null check: this is only called once playback is already under way.
        return MusicPlayManage.getInstance(RuntimeEnvironment.getApplication()).getPlaybackState().getPosition();
    }

    /** Playing, title and length from the metadata, the bar moves, the media notification; its keys. */
    @Test
    public void playsAndIsDrivenFromThePlayer() throws Exception {
        AudioPlayerActivity player = play("b.wav");
        assertTrue(Ui.waitFor(() -> state() == PlaybackStateCompat.STATE_PLAYING));
        assertEquals("b.wav", text(player, R.id.song_title));
        // 90 seconds formats as "01:30".
        assertEquals("01:30", text(player, R.id.total_time));
        SeekBar seek = player.findViewById(R.id.seek_bar);
        // The bar reaching 2000 shows that it advances while playing.
        assertTrue(Ui.waitFor(() -> seek.getProgress() >= 2000));
        assertEquals("b.wav", notifications().get(0).extras.getString(Notification.EXTRA_TITLE));

        tap(player, R.id.play_status);
        assertTrue(Ui.waitFor(() -> state() == PlaybackStateCompat.STATE_PAUSED));
        assertFalse(player.findViewById(R.id.play_status).isSelected());
        tap(player, R.id.play_status);
        assertTrue(Ui.waitFor(() -> state() == PlaybackStateCompat.STATE_PLAYING));
        assertTrue(player.findViewById(R.id.play_status).isSelected());

        // Forward 30 then back 15 gives a net gain of 15 seconds; each upper bound allows 5
        // seconds for playback moving on between the steps.
        long at = position();
        tap(player, R.id.skip_forward_30);
        assertTrue(Ui.waitFor(() -> position() >= at + 30_000 && position() < at + 35_000));
        tap(player, R.id.skip_backward_15);
        assertTrue(Ui.waitFor(() -> position() >= at + 15_000 && position() < at + 20_000));

        // Next goes from b.wav to c.wav, whose 80 seconds show as "01:20".
        tap(player, R.id.skip_forward_song);
        assertTrue(Ui.waitFor(() -> "c.wav".equals(text(player, R.id.song_title))));
        assertEquals("01:20", text(player, R.id.total_time));
        tap(player, R.id.skip_backward_song);
        assertTrue(Ui.waitFor(() -> "b.wav".equals(text(player, R.id.song_title))));
        assertTrue(Ui.waitFor(() -> state() == PlaybackStateCompat.STATE_PLAYING));
    }

    /** The floating player's view, when it is on the screen. */
    private static View bubble() {
        // Idling first applies any pending window adds and removes, so the scan sees the current
        // windows.
        shadowOf(Looper.getMainLooper()).idle();
        for (View view : WindowManagerGlobal.getInstance().getWindowViews()) {
            // The floating player is whichever attached window root contains the play/pause
            // button.
            if (view.isAttachedToWindow() && view.findViewById(R.id.play_pause_button) != null) {
                return view;
            }
        }
        return null;
    }

    /** The app's screens that are started, as Android counts them for the app. */
    private static List<Activity> startedScreens() {
        List<Activity> started = new ArrayList<>();
        // The proxy records starts and removes stops; every callback returns void, so returning
        // null suits all of them. Register it before any screen opens so no start is missed.
        RuntimeEnvironment.getApplication().registerActivityLifecycleCallbacks((Application.ActivityLifecycleCallbacks)
                Proxy.newProxyInstance(Application.class.getClassLoader(), new Class<?>[]{Application.ActivityLifecycleCallbacks.class},
                        (proxy, method, args) -> {
                            if (method.getName().equals("onActivityStarted")) {
                                started.add((Activity) args[0]);
                            } else if (method.getName().equals("onActivityStopped")) {
                                started.remove(args[0]);
                            }
                            return null;
                        }));
        return started;
    }

    /** The floating player keeps playing with the screen closed, hides in the background, reopens the player. */
    @Test
    public void keepsPlayingInTheFloatingPlayer() throws Exception {
        // Grants the overlay permission, without which the floating window may not be shown.
        ShadowSettings.setCanDrawOverlays(true);
        List<Activity> started = startedScreens();
        AudioPlayerActivity player = play("a.wav");
        assertTrue(Ui.waitFor(() -> state() == PlaybackStateCompat.STATE_PLAYING));
        // Expanding closes the player screen and leaves the floating player on screen.
        tap(player, R.id.expand_icon);
        assertTrue(player.isFinishing());
        assertNotNull(bubble());
        bubble().findViewById(R.id.play_pause_button).performClick();
        assertTrue(Ui.waitFor(() -> state() == PlaybackStateCompat.STATE_PAUSED));
        bubble().findViewById(R.id.play_pause_button).performClick();
        assertTrue(Ui.waitFor(() -> state() == PlaybackStateCompat.STATE_PLAYING));

        // the home key stops every screen: the floating player hides; back in the app, it shows again
        List<Activity> screens = new ArrayList<>(started);
        // The list is copied first because each onStop removes its screen from the live list
        // during the loop; calling onStop on every screen imitates the home key.
        for (Activity screen : screens) {
            ReflectionHelpers.callInstanceMethod(screen, "onStop");
        }
        assertNull(bubble());
        // Starting one screen again counts as the app coming back, so the floating player
        // reappears.
        ReflectionHelpers.callInstanceMethod(screens.get(0), "onStart");
        assertNotNull(bubble());

        // The album art reopens the player screen, and the floating player hides while that screen
        // is shown.
        bubble().findViewById(R.id.album_art).performClick();
        AudioPlayerActivity again = Ui.next(AudioPlayerActivity.class);
        assertEquals("a.wav", text(again, R.id.song_title));
        assertNull(bubble());
        // Expanding again brings back the floating player so that its close button can be tested.
        tap(again, R.id.expand_icon);
        bubble().findViewById(R.id.close_button).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertNull(bubble());
        // Closing stops MusicService and clears the media notification.
        assertEquals(MusicService.class.getName(), shadowOf(again.getApplication()).getNextStoppedService().getComponent().getClassName());
        assertTrue(notifications().isEmpty());
    }

    /** The media notification's action with this title, sent as a tap on it does. */
    private static void notificationAction(Context context, int title) throws Exception {
        // Actions are matched by the title text from resources; contentEquals is used because the
        // title is a CharSequence.
        for (Notification.Action action : notifications().get(0).actions) {
            if (context.getString(title).contentEquals(action.title)) {
                // Sending the PendingIntent does what a tap on the action would.
                action.actionIntent.send();
                return;
            }
        }
        throw new AssertionError("no action " + context.getString(title));
    }

    /** The notification's pause, play and next act on the player; exit ends playback and the notification. */
    @Test
    public void isDrivenFromTheNotification() throws Exception {
        AudioPlayerActivity player = play("a.wav");
        assertTrue(Ui.waitFor(() -> state() == PlaybackStateCompat.STATE_PLAYING));
        notificationAction(player, R.string.notification_pause);
        assertTrue(Ui.waitFor(() -> state() == PlaybackStateCompat.STATE_PAUSED));
        notificationAction(player, R.string.notification_play);
        assertTrue(Ui.waitFor(() -> state() == PlaybackStateCompat.STATE_PLAYING));
        // Next after a.wav is b.wav, and the notification's title follows it.
        notificationAction(player, R.string.notification_next);
        assertTrue(Ui.waitFor(() -> "b.wav".equals(text(player, R.id.song_title))));
        assertEquals("b.wav", notifications().get(0).extras.getString(Notification.EXTRA_TITLE));

        notificationAction(player, R.string.notification_exit);
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(notifications().isEmpty());
        assertEquals(MusicService.class.getName(), shadowOf(player.getApplication()).getNextStoppedService().getComponent().getClassName());
        // Exit from the notification also finishes the player screen.
        assertTrue(player.isFinishing());
    }
}
