/*
 * Drives LauncherActivity from a saved login and checks where it lands. A resumed session ends on
 * MainActivity with a new session and the device's drives loaded. A device that cannot be reached
 * ends on DeviceListActivity with a tip, and a user who was not remembered ends on LoginActivity.
 * Each test first builds the saved state through the UI helpers, either a cloud login with the
 * remember flag or an offline login on the LAN. It then builds a fresh launcher and follows the
 * next started activity.
 */
package com.valmevan.lestorage.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import android.content.Intent;

import com.valmevan.lestorage.R;
import com.valmevan.lestorage.Ui;
import com.valmevan.lestorage.WithStandIns;
import com.valmevan.lestorage.model.EventMsgManager;
import com.valmevan.lestorage.model.LoginManage;
import com.valmevan.lestorage.model.device.api.DeviceAPI;
import com.valmevan.lestorage.repository.Retrofit.RetrofitManager;
import com.valmevan.lestorage.repository.database.dao.UserInfoDao;
import com.valmevan.lestorage.ui.device.DeviceListActivity;
import com.valmevan.lestorage.ui.login.LoginActivity;
import com.valmevan.lestorage.ui.login.OfflineLoginActivity;
import com.valmevan.lestorage.ui.pssd.MainActivity;

import java.io.IOException;

import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import standin.StandIns;

/** The launcher resumes the last session, through the cloud and the tunnel or on the LAN (http://lanIp, port 80). */
@RunWith(RobolectricTestRunner.class)
public class LauncherTest extends WithStandIns {
    /** Offline login reaches the device at http://lanIp, port 80. */
    @BeforeClass
    public static void startStandIns() throws IOException {
        // Every test in the class shares the device started here, so a test that changes it must
        // put it back, as the removed-user test does in its finally block.
        start(80);
    }

    @Test
    public void resumesCloudSessionThroughTunnel() throws Exception {
        // The third argument true is missing from the no-argument login in
        // unrememberedUserLogsInAgain, which lands on LoginActivity instead; here it lets the
        // launcher resume.
        Ui.openDevice(Ui.login(StandIns.PHONE, StandIns.PASSWORD, true));
        // Kept to prove the launcher logged in afresh: the resumed session must differ from this
        // one.
        String before = LoginManage.getInstance().getUserInfo().getSession();

        Robolectric.buildActivity(LauncherActivity.class).setup();
        Ui.next(MainActivity.class);
        assertNotEquals(before, LoginManage.getInstance().getUserInfo().getSession());
        assertEquals(StandIns.SN, LoginManage.getInstance().getSn());
        assertEquals("127.0.0.1", LoginManage.getInstance().getDeviceInfo().getLanIp());
        // A tunnelled session keeps the loopback LAN address but uses an API port other than the
        // device's 80, which tells it apart from a direct LAN session.
        assertNotEquals("80", LoginManage.getInstance().getDeviceInfo().getApiPort());
        assertEquals("disk1", LoginManage.getInstance().getDriveList().get(0).getName());
    }

    @Test
    public void resumesLanSession() throws Exception {
        logInOnLan();
        String before = LoginManage.getInstance().getUserInfo().getSession();

        Robolectric.buildActivity(LauncherActivity.class).setup();
        Ui.next(MainActivity.class);
        assertNotEquals(before, LoginManage.getInstance().getUserInfo().getSession());
        assertEquals(StandIns.DEVICE_NAME, LoginManage.getInstance().getDeviceInfo().getName());
        assertEquals("disk1", LoginManage.getInstance().getDriveList().get(0).getName());
        // The event channel connects asynchronously, so it is polled with waitFor rather than
        // checked once.
        assertTrue("event channel", Ui.waitFor(() -> EventMsgManager.getInstance().isConnect()));
    }

    @Test
    public void resumedLanSessionOfARemovedUserFailsInsteadOfHanging() throws Exception {
        logInOnLan();
        Robolectric.buildActivity(LauncherActivity.class).setup();
        MainActivity main = Ui.next(MainActivity.class);
        String uid = LoginManage.getInstance().getUserInfo().getUid();
        RetrofitManager.getDeviceRetrofit(DeviceAPI.class).unbind().blockingGet(); // the device drops its users meanwhile
        try {
            main.findViewById(R.id.layout_tool_safebox).performClick(); // session invalid, then "Not a user of this device"
            // Passes only if the chain of requests comes to an end with the generic error toast; a
            // chain that kept logging in again would never toast, and the wait would fail.
            assertTrue("the request ends", Ui.waitFor(() ->
                    main.getString(R.string.request_error_default).equals(ShadowToast.getTextOfLatestToast())));
        } finally {
            // Gives the shared device back its user and offline password so later tests in the
            // class can still log in; runs even when the assertion above fails.
            standIns.device.addUser(standIns.user, 1);
            standIns.device.setOfflinePassword(uid, StandIns.PASSWORD);
        }
    }

    /** Logs in offline to the device found on the LAN, as the scan hands it over. */
    private static void logInOnLan() throws Exception {
        // The extras carry what the LAN scan passes on: the address and serial number of the
        // device it found.
        Intent fromScan = new Intent(RuntimeEnvironment.getApplication(), OfflineLoginActivity.class)
                .putExtra("lanIp", "127.0.0.1").putExtra("sn", StandIns.SN);
        OfflineLoginActivity offline = Robolectric.buildActivity(OfflineLoginActivity.class, fromScan).setup().get();
        ((android.widget.EditText) offline.findViewById(R.id.editText_phone_number)).setText(StandIns.PHONE);
        ((android.widget.EditText) offline.findViewById(R.id.editText_mm)).setText(StandIns.PASSWORD);
        // The credentials go into the real fields and the button is tapped, so the offline login
        // runs as a user would run it; Ui.next then follows it to MainActivity.
        offline.findViewById(R.id.button_next).performClick();
        Ui.next(MainActivity.class);
    }

    @Test
    public void unreachableDeviceOpensListWithTip() throws Exception {
        Ui.openDevice(Ui.login(StandIns.PHONE, StandIns.PASSWORD, true));
        // Points the tunnel peer for this SN, through a system property, at an endpoint the test
        // expects not to answer, so the launcher cannot reach the device.
        System.setProperty("pgtunnel.peer.pg-" + StandIns.SN, "127.0.0.1:1");
        try {
            Robolectric.buildActivity(LauncherActivity.class).setup();
            DeviceListActivity list = Ui.next(DeviceListActivity.class);
            assertTrue(Ui.shows(Ui.dialog(), list.getString(R.string.tip_device_not_connect)));
        } finally {
            // System properties outlive the test in the same JVM, so the override is cleared even
            // when the test fails.
            System.clearProperty("pgtunnel.peer.pg-" + StandIns.SN);
        }
    }

    @Test
    public void unrememberedUserLogsInAgain() throws Exception {
        Ui.login();
        // A saved last user exists, so landing on LoginActivity shows the launcher decided from
        // the remember choice, not from an empty database.
        assertTrue(UserInfoDao.lastUser() != null);
        Robolectric.buildActivity(LauncherActivity.class).setup();
        Ui.next(LoginActivity.class);
    }
}
