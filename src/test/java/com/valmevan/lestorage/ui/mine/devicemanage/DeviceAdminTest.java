/*
 * Tests the device actions that end a session (reboot, unbind, leave, format) and what a member is
 * refused. Most actions finish by showing a toast and, after a delay, the device list;
 * opensAfterDelay runs the main looper's clock forward a second at a time until a screen is
 * queued, then the test takes it with Ui.next. Dialogs are confirmed through ShadowDialog's latest
 * dialog. The device and cloud are shared across tests, so a test that changes them (removing the
 * admin, marking the disk unformatted) puts them back in a finally block.
 */
package com.valmevan.lestorage.ui.mine.devicemanage;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.widget.EditText;

import com.valmevan.lestorage.R;
import com.valmevan.lestorage.Ui;
import com.valmevan.lestorage.WithStandIns;
import com.valmevan.lestorage.constant.HttpErrorNo;
import com.valmevan.lestorage.model.LoginManage;
import com.valmevan.lestorage.ui.device.DeviceListActivity;
import com.valmevan.lestorage.ui.mine.MineTest;
import com.valmevan.lestorage.ui.mine.disk.DiskFormatActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.nio.file.Files;
import java.time.Duration;

import standin.StandIns;

/** What an administrator does to the device (reboot, unbind, format) and a member's own leave. */
@RunWith(RobolectricTestRunner.class)
public class DeviceAdminTest extends WithStandIns {
    /** A new account that is a member (not admin) of the device. */
    private static String member(String phone) {
        // The account is added to the device at level 0; the unbind test adds its admin back at
        // level 1.
        standIns.device.addUser(standIns.cloud.addAccount(phone, StandIns.PASSWORD, "Guest"), 0);
        return phone;
    }

    /** Runs the app's clock in steps of a second until it opens a screen (the delays before the device list). */
    private static boolean opensAfterDelay() throws InterruptedException {
        return Ui.waitFor(() -> {
            // idleFor moves the looper's clock, so delayed posts run without real waiting; peek
            // leaves the started intent in place for the next Ui.next.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
            return shadowOf(RuntimeEnvironment.getApplication()).peekNextStartedActivity() != null;
        });
    }

    /** Whether a dialog shows the text. */
    private static boolean dialogShows(int text) {
        // Ui.dialog is only asked once a dialog exists, so an empty screen gives false and the
        // wait goes on.
        return ShadowDialog.getLatestDialog() != null && Ui.shows(Ui.dialog(), RuntimeEnvironment.getApplication().getString(text));
    }

    /**
     * Confirms the dialog just opened. Taken before the main looper runs again: the main screen's startup checks
     * may still show their offline tip over it.
     */
    private static void confirm() {
        // The right button is the confirm in these dialogs.
        ShadowDialog.getLatestDialog().findViewById(R.id.btn_dialog_right).performClick();
    }

    /** Types the text into the input dialog just opened and confirms. */
    private static void confirmTyping(String text) {
        ((EditText) ShadowDialog.getLatestDialog().findViewById(R.id.et_dialog_input)).setText(text);
        confirm();
    }

    @Test
    public void rebootThenDeviceList() throws Exception {
        Ui.openDevice();
        // Ui.openDevice first sets the device info that the reboot screen uses; the screen is then
        // built directly.
        DeviceRebootActivity reboot = Robolectric.buildActivity(DeviceRebootActivity.class).setup().get();
        reboot.findViewById(R.id.layout_device_reboot).performClick();
        confirm();
        assertTrue(opensAfterDelay());
        // Rebooting clears the current device, so nothing stays open on it.
        assertNull(LoginManage.getInstance().getDeviceInfo());
        assertEquals(reboot.getString(R.string.device_manage_reboot_success), ShadowToast.getTextOfLatestToast());
        Ui.next(DeviceListActivity.class);
    }

    @Test
    public void unbindAfterTypingTheWarning() throws Exception {
        MineTest.mine().findViewById(R.id.layout_device_manage).performClick();
        DeviceManageActivity manage = Ui.next(DeviceManageActivity.class);
        String warning = manage.getString(R.string.unbind_hint_admin);
        manage.findViewById(R.id.layout_unbind).performClick();
        // The typed text is compared with the hint as it is: a lowercased copy is refused with the
        // input error toast.
        confirmTyping(warning.toLowerCase());
        assertEquals(manage.getString(R.string.unbind_input_error), ShadowToast.getTextOfLatestToast());

        confirmTyping(warning);
        try {
            // The exact warning unbinds; the device list opens after the delays.
            assertTrue(opensAfterDelay());
            assertNull(LoginManage.getInstance().getDeviceInfo());
            DeviceListActivity list = Ui.next(DeviceListActivity.class);
            // The only user has left the device, so the list shows its empty text.
            assertTrue(Ui.waitFor(() -> Ui.shows(list, list.getString(R.string.device_list_empty))));
        } finally {
            // Puts the admin back at level 1 so later tests still have their device.
            standIns.device.addUser(standIns.user, 1);
        }
    }

    @Test
    public void memberLeavesDevice() throws Exception {
        Ui.openDevice(Ui.login(member("13800000002"), StandIns.PASSWORD, false));
        DeviceManageActivity manage = Robolectric.buildActivity(DeviceManageActivity.class).setup().get();
        manage.findViewById(R.id.layout_unbind).performClick();
        // A member confirms with a different text from the admin's.
        confirmTyping(manage.getString(R.string.unbind_hint_not_admin));
        assertTrue(opensAfterDelay());
        DeviceListActivity list = Ui.next(DeviceListActivity.class);
        assertTrue(Ui.waitFor(() -> Ui.shows(list, list.getString(R.string.device_list_empty))));
    }

    @Test
    public void formatAskedAtStartEmptiesTheDisk() throws Exception {
        // A file left on the disk before the format, to check it is gone afterwards.
        Files.write(new File(folder, "public/disk1/old.txt").toPath(), new byte[10]);
        // An unformatted device makes the main screen ask the admin to format when it opens.
        standIns.device.formatted = false;
        Ui.openDevice();
        assertTrue(Ui.waitFor(() -> dialogShows(R.string.tip_admin_format_disk)));
        // The middle button goes on to the format screen.
        Ui.dialog().findViewById(R.id.btn_dialog_mid).performClick();
        DiskFormatActivity format = Ui.next(DiskFormatActivity.class);
        format.findViewById(R.id.button_format).performClick();
        confirmTyping(format.getString(R.string.disk_format_hint));
        assertTrue(opensAfterDelay());
        // The success toast shows before the device list opens.
        assertEquals(format.getString(R.string.disk_format_success), ShadowToast.getTextOfLatestToast());
        Ui.next(DeviceListActivity.class);
        assertTrue(standIns.device.formatted);
        // The disk's files are gone but its public/disk1 folder is made again.
        assertFalse(new File(folder, "public/disk1/old.txt").exists());
        assertTrue(new File(folder, "public/disk1").isDirectory());
    }

    @Test
    public void memberCannotFormatOrPowerOff() throws Exception {
        String phone = member("13800000003");
        Ui.openDevice(Ui.login(phone, StandIns.PASSWORD, false));
        DeviceRebootActivity power = Robolectric.buildActivity(DeviceRebootActivity.class).setup().get();
        // The power-off row, confirmed below; the device refuses it for a member.
        power.findViewById(R.id.layout_device_off).performClick();
        confirm();
        // The expected toast is the app's message for the no-permission error code, with "No
        // permission" as its fallback.
        String refused = HttpErrorNo.getErrorMsg(HttpErrorNo.ERROR_USER_NO_PERM, "No permission");
        assertTrue(Ui.waitFor(() -> refused.equals(ShadowToast.getTextOfLatestToast())));
        // After the refusal the power screen stays open.
        assertFalse(power.isFinishing());

        standIns.device.formatted = false;
        try {
            Ui.openDevice(Ui.login(phone, StandIns.PASSWORD, false));
            // A member on an unformatted disk gets a tip instead of the format offer, and its
            // middle button leads to the device list.
            assertTrue(Ui.waitFor(() -> dialogShows(R.string.tip_not_admin_disk)));
            Ui.dialog().findViewById(R.id.btn_dialog_mid).performClick();
            Ui.next(DeviceListActivity.class);
        } finally {
            // Restored even if a check fails, so later tests open a formatted device.
            standIns.device.formatted = true;
        }
    }
}
