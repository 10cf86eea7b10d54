/*
 * Checks offline login. LoginActivity's SMS tab leads to DeviceScanActivity, the scan lists the
 * device, and its row opens OfflineLoginActivity with the device's LAN address. A right phone and
 * password there open MainActivity and store the LAN IP, the device SN, the device name and native
 * mode. Wrong account data instead ends in a toast and stores no LAN IP.
 */
package com.valmevan.lestorage.ui.login;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.widget.EditText;

import androidx.recyclerview.widget.RecyclerView;

import com.valmevan.lestorage.R;
import com.valmevan.lestorage.Ui;
import com.valmevan.lestorage.WithStandIns;
import com.valmevan.lestorage.model.LoginManage;
import com.valmevan.lestorage.repository.database.SharedPreferencesHelper;
import com.valmevan.lestorage.repository.database.dao.UserInfoDao;
import com.valmevan.lestorage.ui.device.DeviceScanActivity;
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

/** Find the device by the LAN scan (UDP 127.0.0.1:7979) and log in to it offline at http://lanIp (port 80). */
@RunWith(RobolectricTestRunner.class)
public class OfflineLoginTest extends WithStandIns {
    /** Offline login reaches the device at http://lanIp, port 80. */
    @BeforeClass
    public static void startStandIns() throws IOException {
        start(80);
    }

    @Test
    public void scanThenOfflineLogin() throws Exception {
        LoginActivity login = Robolectric.buildActivity(LoginActivity.class).setup().get();
        // The offline entry sits on the SMS tab, which is reached through LoginBySmsTest.smsTab.
        LoginBySmsTest.smsTab(login).findViewById(R.id.tv_offline).performClick();
        // The three waits joined by || below stop at the first that sees the device, giving the
        // scan up to three waitFor periods to reply.
        DeviceScanActivity scan = Ui.next(DeviceScanActivity.class);
        // the scan ends when no reply came for 10 s
        assertTrue(Ui.waitFor(() -> Ui.shows(scan, StandIns.DEVICE_NAME)) || Ui.waitFor(() -> Ui.shows(scan, StandIns.DEVICE_NAME))
                || Ui.waitFor(() -> Ui.shows(scan, StandIns.DEVICE_NAME)));
        // The row also shows the SN with an "SN:" prefix.
        assertTrue(Ui.shows(scan, "SN:" + StandIns.SN));
        RecyclerView rows = scan.findViewById(R.id.recycler_view);
        // Offline login is opened by tapping iv_device_into on the first row, not the row itself.
        rows.findViewHolderForAdapterPosition(0).itemView.findViewById(R.id.iv_device_into).performClick();

        OfflineLoginActivity offline = Ui.next(OfflineLoginActivity.class);
        assertEquals("127.0.0.1", offline.getIntent().getStringExtra("lanIp"));
        ((EditText) offline.findViewById(R.id.editText_phone_number)).setText(StandIns.PHONE);
        ((EditText) offline.findViewById(R.id.editText_mm)).setText(StandIns.PASSWORD);
        offline.findViewById(R.id.button_next).performClick();
        Ui.next(MainActivity.class);
        // Success stores the LAN IP and SN in preferences, marks the last user as native mode and
        // sets LoginManage's device info.
        assertEquals("127.0.0.1", SharedPreferencesHelper.get("KEY_LAN_IP", ""));
        assertTrue(UserInfoDao.lastUser().isNativeMode());
        assertEquals(StandIns.DEVICE_NAME, LoginManage.getInstance().getDeviceInfo().getName());
        assertEquals(StandIns.SN, SharedPreferencesHelper.get("KEY_DEVICE_SN", ""));
    }

    @Test
    public void deviceRefusesWrongAccount() throws Exception {
        // Built directly with the lanIp and sn extras the scan would pass, so no scan is needed.
        Intent fromScan = new Intent(RuntimeEnvironment.getApplication(), OfflineLoginActivity.class)
                .putExtra("lanIp", "127.0.0.1").putExtra("sn", StandIns.SN);
        OfflineLoginActivity offline = Robolectric.buildActivity(OfflineLoginActivity.class, fromScan).setup().get();
        // Each row holds a phone, a password and the expected toast; the last phone has only ten
        // digits.
        String[][] cases = {
                {StandIns.PHONE, "wrong-pass", offline.getString(R.string.error_password_invalid)},
                {"13900000009", StandIns.PASSWORD, offline.getString(R.string.error_user_not_exist)},
                {"1390000000", StandIns.PASSWORD, offline.getString(R.string.login_phone_number_invalid)},
        };
        for (String[] c : cases) {
            // Resetting per case keeps a toast left from the previous case from matching.
            ShadowToast.reset();
            ((EditText) offline.findViewById(R.id.editText_phone_number)).setText(c[0]);
            ((EditText) offline.findViewById(R.id.editText_mm)).setText(c[1]);
            offline.findViewById(R.id.button_next).performClick();
            assertTrue(c[0] + "/" + c[1], Ui.waitFor(() -> c[2].equals(ShadowToast.getTextOfLatestToast())));
        }
        // No refused login may store the LAN IP, so the key stays empty or unset.
        assertEquals("", SharedPreferencesHelper.get("KEY_LAN_IP", ""));
    }
}
