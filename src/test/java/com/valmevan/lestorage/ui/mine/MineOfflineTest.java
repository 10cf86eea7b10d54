/*
 * Drives the Mine tab after a LAN login, with no cloud behind it. Before any test the class opens
 * the services on port 80; offlineMine then starts a fresh login, builds the offline login screen
 * from an intent like the one the scan list sends, types the phone and password, and moves the
 * resulting main screen to its Mine tab through MineTest. One test reads the profile from local
 * data; the other taps each cloud-only row and expects the same refusal toast, with no screen
 * opened and the offline switch left on.
 */
package com.valmevan.lestorage.ui.mine;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.widget.EditText;

import com.valmevan.lestorage.R;
import com.valmevan.lestorage.Ui;
import com.valmevan.lestorage.WithStandIns;
import com.valmevan.lestorage.ui.login.OfflineLoginActivity;
import com.valmevan.lestorage.ui.mine.devicemanage.DeviceManageActivity;
import com.valmevan.lestorage.ui.mine.devicemanage.OfflineSettingActivity;
import com.valmevan.lestorage.ui.pssd.MainActivity;
import com.valmevan.lestorage.widget.SwitchButton;

import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.io.IOException;

import standin.StandIns;

/** The Mine tab after an offline (LAN) login: from local data, and the rows that need the cloud refused. */
@RunWith(RobolectricTestRunner.class)
public class MineOfflineTest extends WithStandIns {
    /** Offline login reaches the device at http://lanIp, port 80. */
    @BeforeClass
    public static void startStandIns() throws IOException {
        // Runs once for the class, before any test, so every offline login in it finds something
        // listening on the port it dials.
        start(80);
    }

    /** Logs in on the LAN, as the scan list opens it, and shows the Mine tab. */
    private static MainActivity offlineMine() throws InterruptedException {
        Ui.login(); // a fresh run: the last test's screens go
        Intent fromScan = new Intent(RuntimeEnvironment.getApplication(), OfflineLoginActivity.class)
                .putExtra("lanIp", "127.0.0.1").putExtra("sn", StandIns.SN);
        // setup() takes the screen through create, start and resume, so its fields exist before
        // the text is typed into them.
        OfflineLoginActivity offline = Robolectric.buildActivity(OfflineLoginActivity.class, fromScan).setup().get();
        ((EditText) offline.findViewById(R.id.editText_phone_number)).setText(StandIns.PHONE);
        ((EditText) offline.findViewById(R.id.editText_mm)).setText(StandIns.PASSWORD);
        offline.findViewById(R.id.button_next).performClick();
        // A successful login opens the main screen, which Ui.next picks up before the Mine tab is
        // selected on it.
        return MineTest.mine(Ui.next(MainActivity.class));
    }

    @Test
    public void mineTabShowsLocalProfile() throws Exception {
        MainActivity main = offlineMine();
        // No waiting here: offline, the name is already in local data when the tab shows, built as
        // "u" plus the phone.
        assertTrue(Ui.shows(main, "u" + StandIns.PHONE));
        assertTrue(Ui.shows(main, main.getString(R.string.user_admin)));
    }

    @Test
    public void cloudOnlyRowsRefusedOffline() throws Exception {
        MainActivity main = offlineMine();
        // One refusal text is shared by every cloud-only row, so each check below compares with
        // it.
        String refused = main.getString(R.string.offline_not_perm);
        main.findViewById(R.id.layout_user_manage).performClick();
        assertEquals(refused, ShadowToast.getTextOfLatestToast());

        main.findViewById(R.id.layout_device_manage).performClick();
        DeviceManageActivity manage = Ui.next(DeviceManageActivity.class);
        for (int row : new int[]{R.id.layout_device_name, R.id.layout_device_change}) {
            // Clears the previous toast, so a toast left from the last row cannot pass this row's
            // check.
            ShadowToast.reset();
            Thread.sleep(600); // taps closer than 500 ms are dropped
            manage.findViewById(row).performClick();
            assertEquals(refused, ShadowToast.getTextOfLatestToast());
        }

        main.findViewById(R.id.layout_offline_setting).performClick();
        OfflineSettingActivity setting = Ui.next(OfflineSettingActivity.class);
        SwitchButton on = setting.findViewById(R.id.switch_offline_login);
        // The switch takes its state after the screen opens, so the test waits for it to turn on.
        assertTrue(Ui.waitFor(on::isChecked));
        ShadowToast.reset();
        Ui.tap(on);
        // The tap is refused: the toast shows and the next line checks the switch stayed on.
        assertEquals(refused, ShadowToast.getTextOfLatestToast());
        assertTrue(on.isChecked());
        // Nothing is queued to start, so the refused tap opened no further screen such as a
        // password page.
        assertNull(shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity());
    }
}
