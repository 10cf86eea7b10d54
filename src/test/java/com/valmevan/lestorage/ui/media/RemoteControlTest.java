/*
 * Sends a generated 100-second MP4 from the video player to the device's HDMI port, then drives it
 * from the remote screen. Setting standIns.device.media.hdmi decides whether a TV is on the port.
 * With no TV, the player shows a notice. With a TV, a tip is confirmed, and the remote's labels,
 * seek keys, volume bar, mute and exit are checked against what the device then reports.
 */
package com.valmevan.lestorage.ui.media;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.text.format.DateUtils;
import android.widget.SeekBar;
import android.widget.TextView;

import com.valmevan.lestorage.R;
import com.valmevan.lestorage.Ui;
import com.valmevan.lestorage.WithStandIns;

import java.io.File;
import java.io.IOException;

import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

/** A video sent from the player to the TV on the device's HDMI port, and the remote that drives it. */
@RunWith(RobolectricTestRunner.class)
public class RemoteControlTest extends WithStandIns {
    @BeforeClass
    public static void putFiles() throws IOException {
        // 100 one-second samples of 8 bytes each, so the remote should show "01:40".
        Media.mp4(new File(folder, "public/disk1/clip.mp4"), 100, 8);
    }

    private static String text(RemoteControlActivity remote, int id) {
        return ((TextView) remote.findViewById(id)).getText().toString();
    }

    /** Whether the dialog shown last holds the text. */
    private static boolean dialogShows(String text) {
        // The latest dialog may already be dismissed, so it must also be showing.
        Dialog dialog = ShadowDialog.getLatestDialog();
        return dialog != null && dialog.isShowing() && Ui.shows(dialog.getWindow().getDecorView(), text);
    }

    @Test
    public void sendsToTheTvAndDrivesIt() throws Exception {
        VideoPlayerTest.tapFile(Ui.openDevice(), "clip.mp4");
        Media3PlayerActivity player = Ui.next(Media3PlayerActivity.class);
        // no TV on the port: the player says so
        standIns.device.media.hdmi = false;
        // With no TV on the port, the dialog offers the "know" button, which dismisses it.
        player.findViewById(R.id.iv_hdmi).performClick();
        assertTrue(Ui.waitFor(() -> dialogShows(player.getString(R.string.know))));
        ShadowDialog.getLatestDialog().findViewById(R.id.btn_confirm).performClick();

        // with a TV, after the tip, the remote has the device play the video
        standIns.device.media.hdmi = true;
        player.findViewById(R.id.iv_hdmi).performClick();
        assertTrue(Ui.waitFor(() -> dialogShows(player.getString(R.string.confirm))));
        Ui.tapText(ShadowDialog.getLatestDialog().getWindow().getDecorView(), player.getString(R.string.confirm));
        RemoteControlActivity remote;
        // The key press happens while this thread holds the device object's monitor, so it comes
        // before the remote has learned what plays.
        synchronized (standIns.device) { // the device is slow: a step on tapped before the remote knows what plays
            remote = Ui.next(RemoteControlActivity.class);
            remote.findViewById(R.id.btn_key_right).performClick();
        }
        assertTrue(Ui.waitFor(() -> "clip.mp4".equals(text(remote, R.id.tv_play_name))));
        assertEquals("Playing", text(remote, R.id.tv_play_status));
        assertEquals("01:40", text(remote, R.id.tv_duration));

        // pause, seek on and back while paused, resume, volume, mute, stop
        remote.findViewById(R.id.btn_key_center).performClick();
        assertTrue(Ui.waitFor(() -> "Paused".equals(text(remote, R.id.tv_play_status))));
        SeekBar position = remote.findViewById(R.id.seekbar_video);
        // Progress is in seconds, as formatElapsedTime expects. With the video paused, right adds
        // 5 and left takes 5 away; for example, 12 shows "00:17" and then "00:12" again.
        int at = position.getProgress();
        remote.findViewById(R.id.btn_key_right).performClick();
        assertTrue(Ui.waitFor(() -> DateUtils.formatElapsedTime(at + 5).equals(text(remote, R.id.tv_position))));
        remote.findViewById(R.id.btn_key_left).performClick();
        assertTrue(Ui.waitFor(() -> DateUtils.formatElapsedTime(at).equals(text(remote, R.id.tv_position))));
        remote.findViewById(R.id.btn_key_center).performClick();
        assertTrue(Ui.waitFor(() -> "Playing".equals(text(remote, R.id.tv_play_status))));

        SeekBar volume = remote.findViewById(R.id.seekbar_volume);
        volume.setProgress(80);
        // setProgress alone does not end a drag, so the listener's stop callback is called as a
        // finger lifting would.
        shadowOf(volume).getOnSeekBarChangeListener().onStopTrackingTouch(volume);
        // Not muted yet; the tap mutes, and the volume bar keeps its 80.
        assertFalse(remote.findViewById(R.id.btn_key_volume).isSelected());
        remote.findViewById(R.id.btn_key_volume).performClick();
        assertTrue(Ui.waitFor(() -> remote.findViewById(R.id.btn_key_volume).isSelected()));
        assertEquals(80, volume.getProgress());

        remote.findViewById(R.id.btn_key_exit).performClick();
        // Exit stops playback and finishes the remote screen.
        assertTrue(Ui.waitFor(remote::isFinishing));
    }
}
