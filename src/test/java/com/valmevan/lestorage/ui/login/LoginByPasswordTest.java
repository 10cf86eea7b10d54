/*
 * Checks password login on LoginActivity. A right phone and password reach DeviceListActivity and
 * save the account. Each bad input instead ends in its own toast, and no activity is started. The
 * second test ticks cb_privacy first so that the agreement dialog does not take over the login
 * button.
 */
package com.valmevan.lestorage.ui.login;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.widget.EditText;

import com.valmevan.lestorage.R;
import com.valmevan.lestorage.Ui;
import com.valmevan.lestorage.WithStandIns;
import com.valmevan.lestorage.repository.database.bean.UserInfo;
import com.valmevan.lestorage.repository.database.dao.UserInfoDao;
import com.valmevan.lestorage.ui.device.DeviceListActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import standin.StandIns;

/** Log in with phone and password on LoginActivity's first tab; DeviceListActivity lists the bound device. */
@RunWith(RobolectricTestRunner.class)
public class LoginByPasswordTest extends WithStandIns {
    @Test
    public void passwordLoginOpensDeviceList() throws Exception {
        DeviceListActivity list = Ui.login();
        assertTrue("device list shows " + StandIns.DEVICE_NAME, Ui.waitFor(() -> Ui.shows(list, StandIns.DEVICE_NAME)));
        // The last saved user is the phone just used, with auto-login off.
        UserInfo saved = UserInfoDao.lastUser();
        assertEquals(StandIns.PHONE, saved.getAccount());
        assertFalse(saved.getAutoLogin());
    }

    @Test
    public void badInputOrWrongPasswordStaysOnLogin() throws Exception {
        LoginActivity login = Robolectric.buildActivity(LoginActivity.class).setup().get();
        Ui.waitFor(() -> login.findViewById(R.id.button_login) != null);
        Ui.tap(login.findViewById(R.id.cb_privacy));
        // Each row holds a phone, a password and the expected toast: a ten-digit phone, an empty
        // password, "pass1" and "wrong-pass" (both expect error_password_invalid), and a number
        // with no account.
        String[][] cases = {
                {"1380000000", StandIns.PASSWORD, login.getString(R.string.login_phone_number_invalid)},
                {StandIns.PHONE, "", login.getString(R.string.hint_input_mm)},
                {StandIns.PHONE, "pass1", login.getString(R.string.error_password_invalid)},
                {StandIns.PHONE, "wrong-pass", login.getString(R.string.error_password_invalid)},
                {"13900000009", StandIns.PASSWORD, login.getString(R.string.error_user_not_exist)},
        };
        for (String[] c : cases) {
            // Resetting before each case keeps the previous case's toast from satisfying the wait.
            ShadowToast.reset();
            ((EditText) login.findViewById(R.id.editText_phone_number)).setText(c[0]);
            ((EditText) login.findViewById(R.id.editText_mm)).setText(c[1]);
            login.findViewById(R.id.button_login).performClick();
            assertTrue(c[0] + "/" + c[1], Ui.waitFor(() -> c[2].equals(ShadowToast.getTextOfLatestToast())));
        }
        // No case may lead to a new activity.
        assertNull(shadowOf(login).getNextStartedActivity());
    }
}
