/*
 * Tests the device settings reached from the Mine tab: name and space, rename, switching device,
 * upgrades, hardware and state pages, and the offline login switch. deviceManage opens the
 * management screen through the Mine tab; pages that need only a logged-in device are built
 * directly after Ui.openDevice. Values the device reports are set on standIns.device or its
 * DeviceSystem before a screen reads them, and tests that change the device's name or offline
 * password put them back in a finally block, since the device is shared by the class's tests.
 */
package com.valmevan.lestorage.ui.mine.devicemanage;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.view.View;
import android.widget.EditText;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.valmevan.lestorage.R;
import com.valmevan.lestorage.Ui;
import com.valmevan.lestorage.WithStandIns;
import com.valmevan.lestorage.model.LoginManage;
import com.valmevan.lestorage.ui.device.DeviceListActivity;
import com.valmevan.lestorage.ui.mine.MineTest;
import com.valmevan.lestorage.ui.pssd.MainActivity;
import com.valmevan.lestorage.utils.Utils;
import com.valmevan.lestorage.widget.CustomItemView;
import com.valmevan.lestorage.widget.SwitchButton;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;

import standin.DeviceSystem;
import standin.StandIns;

/** Device management from the Mine tab and offline login. */
@RunWith(RobolectricTestRunner.class)
public class DeviceManageTest extends WithStandIns {
    private static DeviceManageActivity deviceManage() throws InterruptedException {
        MineTest.mine().findViewById(R.id.layout_device_manage).performClick();
        return Ui.next(DeviceManageActivity.class);
    }

    @Test
    public void deviceNameAndSpaceShown() throws Exception {
        // The only file on the disk, so the used space shown is these 300000 bytes.
        Files.write(new File(folder, "public/disk1/a.bin").toPath(), new byte[300000]);
        DeviceManageActivity manage = deviceManage();
        assertTrue(Ui.shows(manage, StandIns.DEVICE_NAME));
        long used = 300000;
        // Both sides are formatted with the app's own Utils.formatSize, so the text matches the
        // screen's exactly.
        String space = Utils.formatSize(used) + "/" + Utils.formatSize(folder.getTotalSpace());
        assertTrue(Ui.waitFor(() -> Ui.shows(manage, space)));
        // The percent is integer math, truncated: with a 1 GB total, 300000 * 100 / 1000000000
        // gives 0.
        assertEquals((int) (used * 100 / folder.getTotalSpace()), ((ProgressBar) manage.findViewById(R.id.space_progress)).getProgress());
    }

    @Test
    public void renameDeviceInCloud() throws Exception {
        MineTest.mine().findViewById(R.id.layout_device_manage).performClick();
        // Kept as a controller so pause and resume later make the screen show the new name.
        ActivityController<DeviceManageActivity> manage = Ui.nextController(DeviceManageActivity.class);
        manage.get().findViewById(R.id.layout_device_name).performClick();
        ModifyDeviceNameActivity rename = Ui.next(ModifyDeviceNameActivity.class);
        EditText name = rename.findViewById(R.id.edit_nickname);
        assertEquals(StandIns.DEVICE_NAME, name.getText().toString());
        // A name of only spaces counts as empty and is refused with the input toast.
        name.setText("  ");
        rename.findViewById(R.id.tv_right).performClick();
        assertEquals(rename.getString(R.string.device_name_input), ShadowToast.getTextOfLatestToast());

        // The trailing space is trimmed before the name is saved, as the next checks show.
        name.setText("Study PSSD ");
        rename.findViewById(R.id.tv_right).performClick();
        try {
            // The rename screen closes once the new name is accepted.
            assertTrue(Ui.waitFor(rename::isFinishing));
            assertEquals("Study PSSD", standIns.device.name);
            manage.pause().resume();
            assertTrue(Ui.shows(manage.get(), "Study PSSD"));
        } finally {
            // The device name is put back for the class's other tests.
            standIns.device.name = StandIns.DEVICE_NAME;
        }
    }

    @Test
    public void changeDeviceOpensDeviceList() throws Exception {
        deviceManage().findViewById(R.id.layout_device_change).performClick();
        DeviceListActivity list = Ui.next(DeviceListActivity.class);
        // The list shows the current device by its name.
        assertTrue(Ui.waitFor(() -> Ui.shows(list, StandIns.DEVICE_NAME)));
    }

    @Test
    public void upgradeOfferedAtStartIsInstalled() throws Exception {
        // The upgrade offer the device reports: version, size, time and a list of log lines.
        Map<String, Object> upgrade = new HashMap<>();
        upgrade.put("version", "1.1.0");
        upgrade.put("size", 2048);
        upgrade.put("time", "2024-05-01");
        upgrade.put("log", Arrays.asList("faster photos"));
        standIns.device.upgrade = upgrade;
        Ui.openDevice();
        // The dialog numbers each log line and ends it with ";" and a newline, so one line reads
        // "1.faster photos;\n".
        assertTrue(Ui.waitFor(() -> ShadowDialog.getLatestDialog() != null && Ui.shows(Ui.dialog(), "1.faster photos;\n")));
        // Confirming the offer opens the upgrade screen.
        Ui.dialog().findViewById(R.id.btn_dialog_right).performClick();
        DeviceUpgradeActivity upgrading = Ui.next(DeviceUpgradeActivity.class);
        assertTrue(Ui.waitFor(() -> Ui.shows(upgrading, upgrading.getString(R.string.device_upgrade_success))));
        assertEquals("100%", ((TextView) upgrading.findViewById(R.id.tv_percent)).getText().toString());
        // The device is now at the new version.
        assertEquals("1.1.0", standIns.device.version);
        assertTrue(Ui.shows(upgrading, "Version 1.1.0"));
        // The logged-in device info is updated as well, not only the screen.
        assertEquals("1.1.0", LoginManage.getInstance().getDeviceInfo().getVersion());
    }

    @Test
    public void upgradeRowWhenUpToDateOffersNothing() throws Exception {
        // No upgrade is set, so the device reports the version it has.
        deviceManage().findViewById(R.id.layout_device_upgrade).performClick();
        DeviceUpgradeActivity upgrade = Ui.next(DeviceUpgradeActivity.class);
        assertTrue(Ui.waitFor(() -> Ui.shows(upgrade, upgrade.getString(R.string.device_latest_version))));
        // With nothing to install, the confirm button is hidden.
        assertEquals(View.GONE, upgrade.findViewById(R.id.btn_confirm).getVisibility());
    }

    @Test
    public void hardwareInfoShown() throws Exception {
        Ui.openDevice();
        // Set after login and before the info screen is built, so the screen reads the new value.
        DeviceSystem.of(standIns.device).mcuVersion = "3.7";
        DeviceInfoActivity info = Robolectric.buildActivity(DeviceInfoActivity.class).setup().get();
        assertTrue(Ui.waitFor(() -> Ui.shows(info, "3.7")));
        for (String shown : new String[]{"PSSD", "FNAS-ONE", StandIns.SN, standIns.device.mac, "127.0.0.1"}) {
            // Each value is its own failure message, naming the one that did not show.
            assertTrue(shown, Ui.waitFor(() -> Ui.shows(info, shown)));
        }
        String cpu = ((CustomItemView) info.findViewById(R.id.layout_device_cpu)).getInfo();
        // The CPU row ends with this host's processor count, followed by " cores".
        assertTrue(cpu, cpu.endsWith(Runtime.getRuntime().availableProcessors() + " cores"));
    }

    @Test
    public void deviceStateShown() throws Exception {
        Ui.openDevice();
        DeviceSystem system = DeviceSystem.of(standIns.device);
        // Level, charging and temperature set here show as "Charging 42%" and "38℃".
        system.level = 42;
        system.charging = true;
        system.temperature = 38;
        DeviceStateActivity state = Robolectric.buildActivity(DeviceStateActivity.class).setup().get();
        assertTrue(Ui.waitFor(() -> Ui.shows(state, "Charging 42%") && Ui.shows(state, "38℃")));
        // The rate line reads 0 B/s.
        assertTrue(Ui.shows(state, "0 B/s"));
    }

    @Test
    public void offlineLoginTurnedOff() throws Exception {
        MineTest.mine().findViewById(R.id.layout_offline_setting).performClick();
        OfflineSettingActivity setting = Ui.next(OfflineSettingActivity.class);
        SwitchButton on = setting.findViewById(R.id.switch_offline_login);
        // The device holds an offline password for this user, so the switch turns on and the open
        // layout shows.
        assertTrue(Ui.waitFor(on::isChecked));
        assertEquals(View.VISIBLE, setting.findViewById(R.id.layout_open).getVisibility());
        // Turning the switch off hides the open layout.
        Ui.tap(on);
        String uid = LoginManage.getInstance().getUserInfo().getUid();
        try {
            assertTrue(Ui.waitFor(() -> setting.findViewById(R.id.layout_open).getVisibility() == View.GONE));
            assertFalse(on.isChecked());
        } finally {
            // The password is put back so later tests start with offline login on.
            standIns.device.setOfflinePassword(uid, StandIns.PASSWORD);
        }
    }

    @Test
    public void offlineLoginTurnedOnWithPassword() throws Exception {
        MainActivity main = MineTest.mine();
        String uid = LoginManage.getInstance().getUserInfo().getUid();
        // With no offline password the switch is off, and tapping it opens the password screen.
        standIns.device.setOfflinePassword(uid, null);
        try {
            main.findViewById(R.id.layout_offline_setting).performClick();
            ActivityController<OfflineSettingActivity> setting = Ui.nextController(OfflineSettingActivity.class);
            SwitchButton on = setting.get().findViewById(R.id.switch_offline_login);
            Ui.tap(on);
            ModifyOfflineActivity modify = Ui.next(ModifyOfflineActivity.class);
            ((EditText) modify.findViewById(R.id.editText_mm)).setText("lan2024");
            ((EditText) modify.findViewById(R.id.editText_mm_again)).setText("lan2025");
            modify.findViewById(R.id.btn_confirm).performClick();
            // Two different passwords are refused with the not-same toast and the screen stays
            // open.
            assertEquals(modify.getString(R.string.setting_mm_not_same), ShadowToast.getTextOfLatestToast());
            ((EditText) modify.findViewById(R.id.editText_mm_again)).setText("lan2024");
            modify.findViewById(R.id.btn_confirm).performClick();
            // Matching passwords are saved and the screen closes.
            assertTrue(Ui.waitFor(modify::isFinishing));

            // Resuming makes the screen read the device again; offline login is now on.
            setting.pause().resume();
            assertTrue(Ui.waitFor(() -> setting.get().findViewById(R.id.layout_open).getVisibility() == View.VISIBLE));
            assertTrue(on.isChecked());
        } finally {
            standIns.device.setOfflinePassword(uid, StandIns.PASSWORD);
        }
    }
}
