/*
 * Checks the device list after a cloud login, and what happens when a device is opened or the user
 * leaves without one. The device state is read from the list's text, and its 10-second refresh is
 * run by advancing the main looper's clock. Opening a device goes through Ui.openDevice, after
 * which LoginManage holds the device, its port and its drives. Whether the tunnel is used depends
 * on the device's tunnel field. Each test builds its own StandIns in a new temp folder and stops
 * it afterwards.
 */
package com.valmevan.lestorage.ui.device;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;

import com.valmevan.lestorage.R;
import com.valmevan.lestorage.Ui;
import com.valmevan.lestorage.model.LoginManage;
import com.valmevan.lestorage.repository.database.dao.UserInfoDao;
import com.valmevan.lestorage.ui.LauncherActivity;
import com.valmevan.lestorage.ui.login.LoginActivity;
import com.valmevan.lestorage.ui.pssd.MainActivity;

import java.io.IOException;
import java.nio.file.Files;
import java.time.Duration;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import standin.StandIns;

/** The device list with each device's state, opening a device (tunnel or direct), logging out. */
@RunWith(RobolectricTestRunner.class)
public class DeviceListTest {
    private StandIns standIns;

    @Before
    public void startStandIns() throws IOException {
        standIns = new StandIns(Files.createTempDirectory("device").toFile(), 0);
    }

    @After
    public void stopStandIns() throws IOException {
        standIns.stop();
    }

    @Test
    public void listShowsStateAndRefreshes() throws Exception {
        DeviceListActivity list = Ui.login();
        String online = list.getString(R.string.device_online);
        assertTrue(Ui.waitFor(() -> Ui.shows(list, StandIns.DEVICE_NAME) && Ui.shows(list, online)));
        assertTrue(Ui.shows(list, list.getString(R.string.device_list_select)));

        // Stopping the device takes it offline; the change shows only after the next refresh.
        standIns.device.stop();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(10));
        assertTrue("10 s refresh", Ui.waitFor(() -> Ui.shows(list, list.getString(R.string.device_offline))));
    }

    @Test
    public void opensDeviceThroughTunnel() throws Exception {
        MainActivity main = Ui.openDevice();
        // MainActivity is started with CLEAR_TASK, so Back from it does not return to the list;
        // the mask checks that one flag alone.
        assertEquals(Intent.FLAG_ACTIVITY_CLEAR_TASK, main.getIntent().getFlags() & Intent.FLAG_ACTIVITY_CLEAR_TASK);
        assertEquals("127.0.0.1", LoginManage.getInstance().getDeviceInfo().getLanIp());
        // Through the tunnel the API port is not the device's own port; the direct test below
        // expects the two to be equal.
        assertNotEquals(String.valueOf(standIns.device.port()), LoginManage.getInstance().getDeviceInfo().getApiPort());
        assertEquals("disk1", LoginManage.getInstance().getDriveList().get(0).getName());
    }

    @Test
    public void opensDeviceDirectlyWithoutTunnel() throws Exception {
        // With the tunnel off on the device, the app connects straight to the device's own port.
        standIns.device.tunnel = false;
        Ui.openDevice();
        assertEquals(String.valueOf(standIns.device.port()), LoginManage.getInstance().getDeviceInfo().getApiPort());
        assertTrue(LoginManage.getInstance().isLogin());
    }

    @Test
    public void backWithoutDeviceLogsOut() throws Exception {
        LoginManage.getInstance().logoutDevice(); // a fresh process: no device left open by an earlier test
        DeviceListActivity list = Ui.login(StandIns.PHONE, StandIns.PASSWORD, true);
        // Back with no device open asks whether to log out instead of simply leaving.
        list.onBackPressed();
        assertTrue(Ui.shows(Ui.dialog(), list.getString(R.string.device_user_logout)));
        Ui.tapText(Ui.dialog(), list.getString(R.string.confirm));
        LoginActivity login = Ui.next(LoginActivity.class);
        assertEquals(Intent.FLAG_ACTIVITY_CLEAR_TASK, login.getIntent().getFlags() & Intent.FLAG_ACTIVITY_CLEAR_TASK);
        // Logging out clears the user held in memory but keeps the database record, marked as
        // logged out.
        assertNull(LoginManage.getInstance().getUserInfo());
        assertTrue(UserInfoDao.lastUser().getLogout());

        // The logout mark sends a fresh launcher to the login screen instead of resuming the
        // session.
        Robolectric.buildActivity(LauncherActivity.class).setup();
        Ui.next(LoginActivity.class);
    }
}
