/*
 * Robolectric tests of the checks MainActivity runs when a device is opened. Each test sets a
 * state on the StandIns device before the screen opens: a firmware offer, an unformatted disk seen
 * by the admin, an unformatted disk seen by a guest, or a guest without an offline password. Each
 * state must raise its dialog, and tapping the dialog's action must lead to the matching next
 * screen. Each test builds its own StandIns over a new temporary folder, starting it before the
 * test and stopping it after.
 */
package com.valmevan.lestorage.ui.pssd;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.view.View;

import com.valmevan.lestorage.R;
import com.valmevan.lestorage.Ui;
import com.valmevan.lestorage.model.LoginManage;
import com.valmevan.lestorage.repository.database.SharedPreferencesHelper;
import com.valmevan.lestorage.ui.device.DeviceListActivity;
import com.valmevan.lestorage.ui.mine.devicemanage.DeviceUpgradeActivity;
import com.valmevan.lestorage.ui.mine.devicemanage.OfflineSettingActivity;
import com.valmevan.lestorage.ui.mine.disk.DiskFormatActivity;

import java.io.IOException;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import standin.StandIns;

/** MainActivity's checks on opening a device: disk formatted, offline login set up, firmware upgrade. */
@RunWith(RobolectricTestRunner.class)
public class StartupChecksTest {
    /**
     * A guest account's phone number, registered on the StandIns cloud and then added to the
     * device in the two guest tests.
     */
    private static final String GUEST = "13800000003";
    private StandIns standIns;

    @Before
    public void startStandIns() throws IOException {
        // A new temporary folder per test backs StandIns, so files and device state from one test
        // do not carry into the next.
        standIns = new StandIns(Files.createTempDirectory("device").toFile(), 0);
    }

    @After
    public void stopStandIns() throws IOException {
        standIns.stop();
    }

    private static View dialogShowing(String text) throws InterruptedException {
        // Polls until some dialog has been shown and the latest one shows the text. The text
        // doubles as the failure message, so a missing dialog names what was expected.
        assertTrue(text, Ui.waitFor(() -> ShadowDialog.getLatestDialog() != null && Ui.shows(Ui.dialog(), text)));
        return Ui.dialog();
    }

    @Test
    public void adminIsOfferedTheNewFirmware() throws Exception {
        Map<String, Object> upgrade = new HashMap<>();
        upgrade.put("version", "1.2.0");
        upgrade.put("size", 1048576);
        upgrade.put("time", "2024-06-01");
        upgrade.put("log", Arrays.asList("Faster uploads"));
        // The upgrade offer is put on the device before the screen opens, because the checks run
        // as the device is opened.
        standIns.device.upgrade = upgrade;
        MainActivity main = Ui.openDevice();
        View dialog = dialogShowing(String.format(main.getString(R.string.txt_upgrade_version), "1.2.0"));
        dialog.findViewById(R.id.btn_dialog_right).performClick();
        assertTrue(Ui.next(DeviceUpgradeActivity.class).getIntent().getBooleanExtra("isFromMainViews", false));
        // The offline tip is stored per device serial and user name. Reading it with a default of
        // true means an unset key also fails the assertion, so false proves the app recorded the
        // tip as already asked.
        String key = "OFFLINE_TIP_" + StandIns.SN + "_" + LoginManage.getInstance().getUserName();
        assertFalse("offline tip asked once", (Boolean) SharedPreferencesHelper.get(key, true));
    }

    @Test
    public void unformattedDiskAsksAdminToFormat() throws Exception {
        standIns.device.formatted = false;
        MainActivity main = Ui.openDevice();
        Ui.tapText(dialogShowing(main.getString(R.string.tip_admin_format_disk)), main.getString(R.string.confirm));
        Ui.next(DiskFormatActivity.class);
    }

    @Test
    public void userWithoutOfflinePasswordIsTipped() throws Exception {
        standIns.device.addUser(standIns.cloud.addAccount(GUEST, "guest1234", "Guest"), 0);
        MainActivity main = Ui.openDevice(Ui.login(GUEST, "guest1234", false));
        Ui.tapText(dialogShowing(main.getString(R.string.offline_mode_use_first)), main.getString(R.string.modify_now));
        Ui.next(OfflineSettingActivity.class);
    }

    @Test
    public void unformattedDiskSendsUserBack() throws Exception {
        standIns.device.formatted = false;
        standIns.device.addUser(standIns.cloud.addAccount(GUEST, "guest1234", "Guest"), 0);
        MainActivity main = Ui.openDevice(Ui.login(GUEST, "guest1234", false));
        Ui.tapText(dialogShowing(main.getString(R.string.tip_not_admin_disk)), main.getString(R.string.confirm));
        Ui.next(DeviceListActivity.class);
        // Being sent back to the device list also drops the opened device from the login state.
        assertEquals(null, LoginManage.getInstance().getDeviceInfo());
    }
}
