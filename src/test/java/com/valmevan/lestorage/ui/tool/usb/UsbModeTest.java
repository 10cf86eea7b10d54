/*
 * Tests the USB (Type-C) mode screen: switching the mode on and off, the refusal while the drive
 * is busy, the set-up form, resetting, and browsing the mode's partition. open puts the device
 * into a known state through the device API before each test and then builds a fresh screen, so
 * what the screen shows comes from that state. deviceMode reads the mode back from the device, so
 * the tests check the device and not just the switch.
 */
package com.valmevan.lestorage.ui.tool.usb;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.widget.EditText;
import android.widget.TextView;

import com.valmevan.lestorage.R;
import com.valmevan.lestorage.Ui;
import com.valmevan.lestorage.WithStandIns;
import com.valmevan.lestorage.model.device.api.DeviceAPI;
import com.valmevan.lestorage.model.device.bean.OneOSFileType;
import com.valmevan.lestorage.repository.Retrofit.RetrofitManager;
import com.valmevan.lestorage.ui.file.FileListActivity;
import com.valmevan.lestorage.ui.tool.ToolsTest;
import com.valmevan.lestorage.widget.SwitchButton;

import java.io.File;
import java.nio.file.Files;
import java.util.HashMap;
import java.util.Map;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import standin.DeviceTools;

/** USB (Type-C) mode: on and off (refused while a computer uses it), set up, reset, browse its partition. */
@RunWith(RobolectricTestRunner.class)
public class UsbModeTest extends WithStandIns {
    /** Opens the USB mode screen with the mode set up (1 GB exFAT, off) or not, as the device has it then. */
    private static UsbModeActivity open(boolean set) throws InterruptedException {
        // Opening tool 4 first gets through the tools list; the screen it returns is not used,
        // because a fresh one is built below once the device state is set.
        ToolsTest.openTool(4, UsbModeActivity.class);
        DeviceAPI api = RetrofitManager.getDeviceRetrofit(DeviceAPI.class);
        // Reset first, so a test never inherits a mode left set by an earlier one.
        assertEquals(0, api.resetUsbMode().blockingGet().getCode());
        if (set) {
            Map<String, Object> conf = new HashMap<>();
            // Mode "0" is off; type EXFAT and size 1GB are what the other tests then read back.
            conf.put("mode", "0");
            conf.put("type", "EXFAT");
            conf.put("size", "1GB");
            assertEquals(0, api.confUsbMode(conf).blockingGet().getCode());
        }
        UsbModeActivity mode = Robolectric.buildActivity(UsbModeActivity.class).setup().get();
        // A set-up mode shows its info panel; otherwise the screen shows the set-up prompt.
        assertTrue(Ui.waitFor(() -> mode.findViewById(set ? R.id.layout_usb_mode_info : R.id.layout_init).isShown()));
        return mode;
    }

    private static boolean deviceMode(String mode) {
        // Asks the device for its current mode ("1" on, "0" off) instead of trusting the switch.
        return mode.equals(RetrofitManager.getDeviceRetrofit(DeviceAPI.class).getUsbModeState().blockingGet().getData().getMode());
    }

    @Test
    public void switchOnAndOffUnlessBusy() throws Exception {
        UsbModeActivity mode = open(true);
        SwitchButton on = mode.findViewById(R.id.switch_btn_usb_mode);
        // The mode is set up and off, so the first tap turns it on.
        Ui.tap(on);
        assertTrue(Ui.waitFor(() -> deviceMode("1")));

        DeviceTools.of(standIns.device).typecBusy = true; // a computer uses the drive
        Ui.tap(on);
        // While the drive is busy, switching off is refused with a dialog and the switch stays on.
        assertTrue(Ui.waitFor(() -> Ui.shows(Ui.dialog(), mode.getString(R.string.usb_mode_busy)) && on.isChecked()));
        Ui.tapText(Ui.dialog(), mode.getString(R.string.know));
        assertTrue(deviceMode("1"));

        DeviceTools.of(standIns.device).typecBusy = false;
        Ui.tap(on);
        // Once the drive is free, the same tap turns the mode off on the device and unchecks the
        // switch.
        assertTrue(Ui.waitFor(() -> deviceMode("0") && !on.isChecked()));
    }

    @Test
    public void setUp() throws Exception {
        UsbModeActivity mode = open(false);
        mode.findViewById(R.id.layout_set).performClick();
        UsbModeSettingActivity setting = Ui.next(UsbModeSettingActivity.class);
        TextView free = setting.findViewById(R.id.tv_space_free);
        // The free space is filled in once the device answers; the size field is only tried after
        // that.
        assertTrue(Ui.waitFor(() -> free.getText().length() > 0));
        EditText space = setting.findViewById(R.id.edit_space);
        space.setText("99999999999"); // more digits than the field takes
        // An over-long size keeps confirm disabled.
        assertFalse(setting.findViewById(R.id.btn_confirm).isEnabled());
        // A size of 1, shown at the end as "of 1GB".
        space.setText("1");
        setting.findViewById(R.id.layout_type).performClick();
        // The type is picked from a dialog and shown on the form.
        Ui.tapText(Ui.dialog(), "NTFS");
        assertEquals("NTFS", ((TextView) setting.findViewById(R.id.tv_usb_mode_type)).getText().toString());
        setting.findViewById(R.id.btn_confirm).performClick();
        // Confirming saves the set-up and closes the form.
        assertTrue(Ui.waitFor(setting::isFinishing));

        // A fresh screen reads the new set-up from the device.
        UsbModeActivity back = Robolectric.buildActivity(UsbModeActivity.class).setup().get();
        assertTrue(Ui.waitFor(() -> Ui.shows(back, back.getString(R.string.usb_mode_type, "NTFS"))));
        String shown = ((TextView) back.findViewById(R.id.tv_usb_space)).getText().toString();
        assertTrue(shown, shown.endsWith(" of 1GB")); // the device's size carries its unit
    }

    @Test
    public void reset() throws Exception {
        UsbModeActivity mode = open(true);
        mode.findViewById(R.id.layout_reset).performClick();
        assertTrue(Ui.waitFor(() -> Ui.shows(Ui.dialog(), mode.getString(R.string.usb_mode_reset))));
        // The right-hand button stays disabled until the data-loss notice is ticked.
        assertFalse(Ui.dialog().findViewById(R.id.btn_dialog_right).isEnabled()); // not until the loss is acknowledged
        Ui.tapText(Ui.dialog(), mode.getString(R.string.usb_mode_reset_know));
        Ui.tapText(Ui.dialog(), mode.getString(R.string.confirm));
        // After the reset the screen returns to the set-up prompt and a toast reports success.
        assertTrue(Ui.waitFor(() -> mode.findViewById(R.id.layout_init).isShown()));
        assertEquals(mode.getString(R.string.usb_mode_reset_success), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void browsePartition() throws Exception {
        UsbModeActivity mode = open(true);
        // A file placed in extdisk/usbmode shows up as content of the mode's partition.
        Files.write(new File(folder, "extdisk/usbmode/slides.ppt").toPath(), new byte[]{1, 2, 3});
        mode.findViewById(R.id.layout_mode_info).performClick();
        FileListActivity list = Ui.next(FileListActivity.class);
        // The file list is told the partition's type, EXFAT as set up in open.
        assertEquals(OneOSFileType.EXFAT, list.getIntent().getSerializableExtra("mFileType"));
        assertTrue(Ui.waitFor(() -> Ui.shows(list, "slides.ppt")));
    }
}
