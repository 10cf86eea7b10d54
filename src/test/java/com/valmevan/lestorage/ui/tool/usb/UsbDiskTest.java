/*
 * Tests the SD card and USB drive screens, where each subfolder of sdcard/ or usbdisk/ under
 * folder is listed as a disk named "Disk <folder>". The tests cover browsing a card into the file
 * list, backing it up into the user's home, a USB backup that fails and is retried once the
 * obstacle is gone, and ejecting a drive. Tool 1 opens the SD card screen and tool 3 the USB
 * screen. Backups are checked byte for byte through backup, which resolves paths in the user's
 * home.
 */
package com.valmevan.lestorage.ui.tool.usb;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.view.View;
import android.widget.TextView;

import com.valmevan.lestorage.R;
import com.valmevan.lestorage.Ui;
import com.valmevan.lestorage.WithStandIns;
import com.valmevan.lestorage.model.LoginManage;
import com.valmevan.lestorage.model.device.api.DeviceAPI;
import com.valmevan.lestorage.repository.Retrofit.RetrofitManager;
import com.valmevan.lestorage.ui.file.FileListActivity;
import com.valmevan.lestorage.ui.tool.ToolsTest;
import com.valmevan.lestorage.widget.SwitchButton;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

/** SD card and USB volumes (folders of the device stand-in): browse, back up, retry, eject. */
@RunWith(RobolectricTestRunner.class)
public class UsbDiskTest extends WithStandIns {
    /**
     * Unlike the duplicate tests' helper, the path is used as given under folder, so callers spell
     * out sdcard/, usbdisk/ or home/<uid>/ themselves.
     */
    private static File write(String path, String text) throws IOException {
        File file = new File(folder, path);
        file.getParentFile().mkdirs();
        Files.write(file.toPath(), text.getBytes(StandardCharsets.UTF_8));
        return file;
    }

    /**
     * A path in the current user's home, where the backups are expected to land.
     */
    private static File backup(String path) {
        return new File(folder, "home/" + LoginManage.getInstance().getUserInfo().getUid() + "/" + path);
    }

    @Test
    public void browseSdCard() throws Exception {
        // Card1 becomes the disk "Disk Card1", holding a file and a subfolder.
        write("sdcard/Card1/notes.txt", "notes");
        write("sdcard/Card1/DCIM/a.jpg", "jpeg");
        UsbDiskActivity sd = ToolsTest.openTool(1, UsbDiskActivity.class);
        assertTrue(Ui.waitFor(() -> Ui.shows(sd, "Disk Card1")));
        Ui.tapText(sd.getWindow().getDecorView(), "Disk Card1");
        FileListActivity list = Ui.next(FileListActivity.class);
        // The file list is opened on the card's own folder, with a trailing slash.
        assertEquals("sdcard/Card1/", list.getIntent().getStringExtra("path"));
        assertTrue(Ui.waitFor(() -> Ui.shows(list, "notes.txt") && Ui.shows(list, "DCIM")));
    }

    @Test
    public void backUpSdCard() throws Exception {
        File song = write("sdcard/Card2/music/song.mp3", "la la la");
        UsbDiskActivity sd = ToolsTest.openTool(1, UsbDiskActivity.class);
        assertTrue(Ui.waitFor(() -> Ui.shows(sd, "Disk Card2")));
        // Turning the backup switch on starts the card's backup.
        Ui.tap(sd.findViewById(R.id.switch_btn_backup));
        assertTrue(Ui.waitFor(() -> Ui.shows(sd, sd.getString(R.string.sd_backup_status_complete))));
        // The backup copies the card's tree under "SDCARD backup", so sdcard/Card2/music/song.mp3
        // ends up at home/<uid>/SDCARD backup/Card2/music/song.mp3.
        assertArrayEquals(Files.readAllBytes(song.toPath()),
                Files.readAllBytes(backup("SDCARD backup/Card2/music/song.mp3").toPath()));
    }

    @Test
    public void usbBackupFailsThenRetries() throws Exception {
        UsbDiskActivity usb = ToolsTest.openTool(3, UsbDiskActivity.class);
        SwitchButton on = usb.findViewById(R.id.switch_btn_backup);
        Ui.tap(on); // no drive plugged in
        assertEquals(usb.getString(R.string.usb_not_input), ShadowToast.getTextOfLatestToast());
        // The refused backup leaves the switch off.
        assertFalse(on.isChecked());

        write("usbdisk/Stick/report.doc", "report");
        // A plain file named "USBDISK backup" takes the place of the backup folder, so this backup
        // fails.
        File blocker = write("home/" + LoginManage.getInstance().getUserInfo().getUid() + "/USBDISK backup", "in the way");
        // A new screen is built from the same intent so that it lists the drive written after the
        // first screen opened.
        UsbDiskActivity plugged = Robolectric.buildActivity(UsbDiskActivity.class, usb.getIntent()).setup().get();
        assertTrue(Ui.waitFor(() -> Ui.shows(plugged, "Disk Stick")));
        Ui.tap(plugged.findViewById(R.id.switch_btn_backup));
        View state = plugged.findViewById(R.id.iv_state);
        // A failure shows the error status together with the state icon, which is also the retry
        // button.
        assertTrue(Ui.waitFor(() -> Ui.shows(plugged, plugged.getString(R.string.sd_backup_status_error)) && state.isShown()));

        DeviceAPI api = RetrofitManager.getDeviceRetrofit(DeviceAPI.class);
        assertEquals(-1, api.syncInfo("fsync-quick-usbdisk-to-nas").blockingGet().getData().getState()); // stopped
        // Removes the obstacle so the retry can write its folder.
        assertTrue(blocker.delete());
        state.performClick(); // the first tap retries
        assertTrue(Ui.waitFor(() -> Ui.shows(plugged, plugged.getString(R.string.sd_backup_status_complete))));
        // The retried backup copies the drive's file into USBDISK backup/Stick.
        assertEquals("report", new String(Files.readAllBytes(backup("USBDISK backup/Stick/report.doc").toPath())));
    }

    @Test
    public void ejectUsbDrive() throws Exception {
        write("usbdisk/Drive2/x.txt", "x");
        UsbDiskActivity usb = ToolsTest.openTool(3, UsbDiskActivity.class);
        assertTrue(Ui.waitFor(() -> Ui.shows(usb, "Disk Drive2")));
        // The eject button on the drive's row asks for confirmation first.
        usb.findViewById(R.id.img_trans).performClick();
        Ui.tapText(Ui.dialog(), usb.getString(R.string.confirm));
        assertTrue(Ui.waitFor(() -> usb.getString(R.string.usb_sd_umount_success).equals(ShadowToast.getTextOfLatestToast())));
        // After ejecting, the drive's row and the eject hint are no longer shown.
        assertTrue(Ui.waitFor(() -> !Ui.shows(usb, "Disk Drive2") && !((TextView) usb.findViewById(R.id.tv_exit_desc)).isShown()));
    }
}
