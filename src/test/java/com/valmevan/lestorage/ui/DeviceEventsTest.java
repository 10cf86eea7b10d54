package com.valmevan.lestorage.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.valmevan.lestorage.R;
import com.valmevan.lestorage.Ui;
import com.valmevan.lestorage.WithStandIns;
import com.valmevan.lestorage.model.EventMsgManager;
import com.valmevan.lestorage.model.LoginManage;
import com.valmevan.lestorage.repository.database.SharedPreferencesHelper;
import com.valmevan.lestorage.ui.device.DeviceListActivity;
import com.valmevan.lestorage.ui.pssd.MainActivity;

import java.util.Collections;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

/** The device's events on its WebSocket (reboot, power off, unbind, user deleted) reach the screen in front. */
@RunWith(RobolectricTestRunner.class)
public class DeviceEventsTest extends WithStandIns {
    /**
     * Returns only once the event channel is connected, so the pushes that follow find it open.
     */
    private static MainActivity openAndListen() throws InterruptedException {
        MainActivity main = Ui.openDevice();
        assertTrue("event channel", Ui.waitFor(() -> EventMsgManager.getInstance().isConnect()));
        return main;
    }

    private static boolean dialogShows(String text) {
        // Checks for null first, since Ui.dialog reads the latest dialog's window directly.
        return ShadowDialog.getLatestDialog() != null && Ui.shows(Ui.dialog(), text);
    }

    @Test
    public void rebootAndPowerOffReturnToDeviceList() throws Exception {
        // Each pair is the event name pushed and the name of the string resource expected in the
        // toast.
        String[][] events = {{"reboot", "tip_power_reboot"}, {"halt", "tip_power_off"}};
        for (String[] event : events) {
            // Each round logs in and opens the device again, since the previous event left the app
            // on the device list.
            MainActivity main = openAndListen();
            standIns.device.push("sys", event[0], null);
            Ui.next(DeviceListActivity.class);
            // The expected string id is looked up by its name at run time.
            int tip = main.getResources().getIdentifier(event[1], "string", main.getPackageName());
            assertEquals(main.getString(tip), ShadowToast.getTextOfLatestToast());
            assertNull(LoginManage.getInstance().getDeviceInfo());
        }
    }

    @Test
    public void unbindAndUserDeletedClearTheDevice() throws Exception {
        MainActivity main = openAndListen();
        // The delete event carries the logged-in user's uid.
        standIns.device.push("user", "delete", Collections.singletonMap("uid", LoginManage.getInstance().getUserInfo().getUid()));
        assertTrue(Ui.waitFor(() -> dialogShows(main.getString(R.string.tip_user_been_delete))));
        assertNull(LoginManage.getInstance().getDeviceInfo());
        // The saved device serial is reset to an empty string as well as the in-memory device.
        assertEquals("", SharedPreferencesHelper.get("KEY_DEVICE_SN", ""));
        Ui.tapText(Ui.dialog(), main.getString(R.string.confirm));
        Ui.next(DeviceListActivity.class);

        // A fresh login and device opening, because confirming the dialog left the device list in
        // front.
        MainActivity again = openAndListen();
        standIns.device.push("user", "unbind", null);
        assertTrue(Ui.waitFor(() -> dialogShows(again.getString(R.string.tip_device_is_unbind))));
        assertNull(LoginManage.getInstance().getDeviceInfo());
    }
}
