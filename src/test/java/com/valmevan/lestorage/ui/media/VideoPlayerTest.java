package com.valmevan.lestorage.ui.media;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.content.pm.ActivityInfo;
import android.media.AudioManager;
import android.media.MediaFormat;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.SeekBar;
import android.widget.TextView;

import androidx.media3.exoplayer.mediacodec.MediaCodecUtil;

import com.valmevan.lestorage.R;
import com.valmevan.lestorage.Ui;
import com.valmevan.lestorage.WithStandIns;
import com.valmevan.lestorage.ui.file.FileListActivity;
import com.valmevan.lestorage.ui.pssd.MainActivity;

import java.io.File;
import java.io.IOException;

import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.MediaCodecInfoBuilder;
import org.robolectric.shadows.ShadowMediaCodec;
import org.robolectric.shadows.ShadowMediaCodecList;

/** A video from the file list plays in Media3PlayerActivity, streamed from the device. */
@RunWith(RobolectricTestRunner.class)
public class VideoPlayerTest extends WithStandIns {
    @BeforeClass
    public static void putFiles() throws IOException {
        Media.mp4(new File(folder, "public/disk1/clip.mp4"), 100, 8);
        // 100 KB a second: the player loads it a part at a time (about 50 s ahead of the position)
        Media.mp4(new File(folder, "public/disk1/film.mp4"), 100, 100_000);
    }

    /** The host decodes the videos' MPEG-1 track (a codec that takes the samples and shows nothing). */
    @Before
    public void hostDecoder() {
        ShadowMediaCodecList.addCodec(MediaCodecInfoBuilder.newBuilder().setName("host.mpeg.decoder")
                .setCapabilities(MediaCodecInfoBuilder.CodecCapabilitiesBuilder.newBuilder()
                        .setMediaFormat(MediaFormat.createVideoFormat("video/mpeg", 320, 240))
                        .setColorFormats(new int[]{21}).build()).build());
        ShadowMediaCodec.addDecoder("host.mpeg.decoder", new ShadowMediaCodec.CodecConfig(100_000, 100,
                (in, out) -> in.position(in.limit())));
        MediaCodecUtil.clearDecoderInfoCache();
    }

    /** Opens a file of public/disk1/ from the file list, as a user does. */
    static void tapFile(MainActivity main, String name) throws InterruptedException {
        main.findViewById(R.id.layout_file).performClick();
        assertTrue(Ui.waitFor(() -> Ui.tapText(main.getWindow().getDecorView(), "disk1")));
        FileListActivity list = Ui.next(FileListActivity.class);
        assertTrue(Ui.waitFor(() -> Ui.tapText(list.getWindow().getDecorView(), name)));
    }

    private static String text(Media3PlayerActivity player, int id) {
        return ((TextView) player.findViewById(id)).getText().toString();
    }

    /** A finger's drag over the player; the overlay shows until it is lifted. */
    private static void drag(View view, float x0, float y0, float x1, float y1) {
        long t = SystemClock.uptimeMillis();
        view.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x0, y0, 0));
        view.dispatchTouchEvent(MotionEvent.obtain(t, t + 200, MotionEvent.ACTION_MOVE, x1, y1, 0));
    }

    private static void lift(View view) {
        long t = SystemClock.uptimeMillis();
        view.dispatchTouchEvent(MotionEvent.obtain(t, t + 300, MotionEvent.ACTION_UP, 0, 0, 0));
    }

    /** READY with the stream's duration, the progress moves. */
    @Test
    public void playsFromTheFileList() throws Exception {
        tapFile(Ui.openDevice(), "clip.mp4");
        Media3PlayerActivity player = Ui.next(Media3PlayerActivity.class);
        assertEquals("clip.mp4", text(player, R.id.tv_title));
        assertTrue(Ui.waitFor(() -> "01:40".equals(text(player, R.id.tv_duration))));
        SeekBar progress = player.findViewById(R.id.bottom_seek_progress);
        assertTrue(Ui.waitFor(() -> progress.getProgress() >= 2));
        assertEquals(View.GONE, player.findViewById(R.id.retry_layout).getVisibility());

        // a sideways drag over half the width seeks half the length on; upward drags on the right raise the
        // volume, on the left the brightness; the full-screen button turns the screen
        View root = player.findViewById(R.id.layout_root);
        int width = player.getResources().getDisplayMetrics().widthPixels;
        int height = player.getResources().getDisplayMetrics().heightPixels;
        int before = progress.getProgress();
        drag(root, width * 0.2f, height * 0.5f, width * 0.7f, height * 0.5f);
        assertTrue(Ui.shows(Ui.dialog(), " / 01:40"));
        lift(root);
        assertTrue(progress.getProgress() >= before + 50);
        assertTrue(Ui.waitFor(() -> text(player, R.id.tv_position).compareTo("00:50") > 0));

        AudioManager audio = (AudioManager) player.getSystemService(Context.AUDIO_SERVICE);
        int volume = audio.getStreamVolume(AudioManager.STREAM_MUSIC);
        drag(root, width * 0.8f, height * 0.6f, width * 0.8f, height * 0.4f);
        assertTrue(audio.getStreamVolume(AudioManager.STREAM_MUSIC) > volume);
        assertTrue(Ui.shows(Ui.dialog(), Math.min(100, volume * 100 / audio.getStreamMaxVolume(AudioManager.STREAM_MUSIC) + 60) + "%"));
        lift(root);

        drag(root, width * 0.2f, height * 0.6f, width * 0.2f, height * 0.4f);
        assertTrue(player.getWindow().getAttributes().screenBrightness > 0);
        assertTrue(Ui.shows(Ui.dialog(), "60%"));
        lift(root);

        player.findViewById(R.id.iv_fullscreen).performClick();
        assertEquals(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE, player.getRequestedOrientation());
        assertEquals(ViewGroup.LayoutParams.MATCH_PARENT, player.findViewById(R.id.play_view).getLayoutParams().height);
    }

    /** The stream fails on a seek past what is loaded; retry plays on from there once the file is back. */
    @Test
    public void retriesAFailedVideo() throws Exception {
        tapFile(Ui.openDevice(), "film.mp4");
        Media3PlayerActivity player = Ui.next(Media3PlayerActivity.class);
        assertTrue(Ui.waitFor(() -> "00:02".compareTo(text(player, R.id.tv_position)) <= 0));
        File film = new File(folder, "public/disk1/film.mp4");
        File away = new File(folder, "film.away");
        assertTrue(film.renameTo(away));
        int width = player.getResources().getDisplayMetrics().widthPixels;
        View root = player.findViewById(R.id.layout_root);
        drag(root, width * 0.05f, 300, width * 0.95f, 300);
        lift(root);
        View retry = player.findViewById(R.id.retry_layout);
        assertTrue(Ui.waitFor(() -> retry.getVisibility() == View.VISIBLE)
                || Ui.waitFor(() -> retry.getVisibility() == View.VISIBLE));
        assertTrue(away.renameTo(film));
        player.findViewById(R.id.tv_retry).performClick();
        assertTrue(Ui.waitFor(() -> retry.getVisibility() == View.GONE));
        assertTrue(Ui.waitFor(() -> text(player, R.id.tv_position).compareTo("01:31") > 0));
    }
}
