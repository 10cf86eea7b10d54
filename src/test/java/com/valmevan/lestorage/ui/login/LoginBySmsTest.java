/*
 * Checks SMS-code login on LoginActivity's second tab. smsTab agrees to the privacy terms,
 * switches to that tab and returns the SMS fragment's view, which the tests then fill in. Codes
 * are read from standIns.cloud.sms for the phone. The tests cover a successful login, a code typed
 * before any was asked for, a wrong code, and a double tap on the get-code button.
 * OfflineLoginTest reuses smsTab to reach the offline entry.
 */
package com.valmevan.lestorage.ui.login;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import com.valmevan.lestorage.R;
import com.valmevan.lestorage.Ui;
import com.valmevan.lestorage.WithStandIns;
import com.valmevan.lestorage.ui.device.DeviceListActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import standin.StandIns;

/** Ask for an SMS code on LoginActivity's second tab and log in with it. */
@RunWith(RobolectricTestRunner.class)
public class LoginBySmsTest extends WithStandIns {
    /** LoginActivity with the privacy agreed and the SMS tab open: the tab's view. */
    static View smsTab(LoginActivity login) throws InterruptedException {
        // The check box is awaited before it is tapped, since it may not be laid out right after
        // setup.
        Ui.waitFor(() -> login.findViewById(R.id.cb_privacy) != null);
        Ui.tap(login.findViewById(R.id.cb_privacy));
        Ui.tapText(login.getWindow().getDecorView(), login.getString(R.string.login_by_sms));
        // The one-slot array lets the lambda hand out the view it finds; if more than one shown
        // LoginBySmsFragment is found, the last one wins.
        View[] tab = new View[1];
        Ui.waitFor(() -> {
            for (Fragment f : login.getSupportFragmentManager().getFragments()) {
                if (f instanceof LoginBySmsFragment && f.getView() != null && f.getView().isShown()) {
                    tab[0] = f.getView();
                }
            }
            return tab[0] != null;
        });
        // Null if the wait ended before a shown SMS fragment appeared.
        return tab[0];
    }

    @Test
    public void smsCodeLoginOpensDeviceList() throws Exception {
        LoginActivity login = Robolectric.buildActivity(LoginActivity.class).setup().get();
        View tab = smsTab(login);
        ((EditText) tab.findViewById(R.id.editText_phone_number)).setText(StandIns.PHONE);
        TextView getCode = tab.findViewById(R.id.tv_get_code);
        getCode.performClick();
        // After the request, the button text becomes a countdown of digits followed by " s", and
        // the button is disabled.
        assertTrue(Ui.waitFor(() -> getCode.getText().toString().matches("\\d+ s")));
        assertFalse(getCode.isEnabled());

        ((EditText) tab.findViewById(R.id.editText_verification_code)).setText(standIns.cloud.sms(StandIns.PHONE));
        tab.findViewById(R.id.button_login).performClick();
        DeviceListActivity list = Ui.next(DeviceListActivity.class);
        assertTrue(Ui.waitFor(() -> Ui.shows(list, StandIns.DEVICE_NAME)));
    }

    @Test
    public void codeMustBeAskedForAndRight() throws Exception {
        LoginActivity login = Robolectric.buildActivity(LoginActivity.class).setup().get();
        View tab = smsTab(login);
        ((EditText) tab.findViewById(R.id.editText_phone_number)).setText(StandIns.PHONE);
        ((EditText) tab.findViewById(R.id.editText_verification_code)).setText("123456");
        // No code has been asked for yet, so login_phone_code_invalid appears even though a
        // six-digit code was typed.
        tab.findViewById(R.id.button_login).performClick();
        assertTrue(Ui.waitFor(() -> login.getString(R.string.login_phone_code_invalid).equals(ShadowToast.getTextOfLatestToast())));

        tab.findViewById(R.id.tv_get_code).performClick();
        assertTrue(Ui.waitFor(() -> !tab.findViewById(R.id.tv_get_code).isEnabled()));
        // The wrong code is picked to differ from the one actually sent: 654321 if the sent code
        // is 123456, otherwise 123456.
        String wrong = standIns.cloud.sms(StandIns.PHONE).equals("123456") ? "654321" : "123456";
        ((EditText) tab.findViewById(R.id.editText_verification_code)).setText(wrong);
        tab.findViewById(R.id.button_login).performClick();
        assertTrue(Ui.waitFor(() -> login.getString(R.string.error_sms_invalid).equals(ShadowToast.getTextOfLatestToast())));
        // Neither refusal closes LoginActivity.
        assertFalse(login.isFinishing());
    }

    @Test
    public void doubleTapOnGetCodeSendsOneSms() throws Exception {
        LoginActivity login = Robolectric.buildActivity(LoginActivity.class).setup().get();
        View tab = smsTab(login);
        ((EditText) tab.findViewById(R.id.editText_phone_number)).setText(StandIns.PHONE);
        ShadowToast.reset();
        TextView getCode = tab.findViewById(R.id.tv_get_code);
        // Two clicks come back to back, before the first request can disable the button.
        getCode.performClick();
        getCode.performClick();
        assertTrue(Ui.waitFor(() -> !getCode.isEnabled()));
        // This wait is not asserted; it gives a second toast time to show, so the count check
        // below would catch it.
        Ui.waitFor(() -> ShadowToast.shownToastCount() > 1);
        assertEquals(login.getString(R.string.send_sms_success), ShadowToast.getTextOfLatestToast());
        // A single send_sms_success toast shows that only one request was made.
        assertEquals("codes sent", 1, ShadowToast.shownToastCount());
    }
}
