/*
 * Checks registration and password reset. Both go from LoginActivity through RegisterActivity,
 * which takes the phone and SMS code, to AccountMMSetActivity, which takes the password twice.
 * smsStep drives the SMS step for the given link, and setPassword drives the last step. A new
 * account can then log in to an empty device list, and a reset password works for login. Refusals
 * come from a registered phone, mismatched or short passwords, and a wrong code.
 */
package com.valmevan.lestorage.ui.login;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.widget.EditText;
import android.widget.TextView;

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

/** Register an account and reset a password, SMS step then password step. */
@RunWith(RobolectricTestRunner.class)
public class RegisterTest extends WithStandIns {
    /**
     * A phone with no account yet; after registration its device list is empty.
     */
    private static final String NEW_PHONE = "13800000077";

    /** From LoginActivity's link through the SMS step, typing the code sent or a wrong one: the password step. */
    private static AccountMMSetActivity smsStep(int link, String phone, boolean rightCode) throws InterruptedException {
        LoginActivity login = Robolectric.buildActivity(LoginActivity.class).setup().get();
        // link is R.id.tv_register or R.id.tv_forget, and both lead to RegisterActivity.
        Ui.waitFor(() -> login.findViewById(link) != null);
        Ui.tap(login.findViewById(R.id.cb_privacy));
        login.findViewById(link).performClick();
        RegisterActivity register = Ui.next(RegisterActivity.class);
        ((EditText) register.findViewById(R.id.editText_phone_number)).setText(phone);
        register.findViewById(R.id.tv_get_code).performClick();
        // The disabled button shows the code request went through before the code is read.
        assertTrue(Ui.waitFor(() -> !register.findViewById(R.id.tv_get_code).isEnabled()));
        String code = standIns.cloud.sms(phone);
        ((EditText) register.findViewById(R.id.editText_verification_code)).setText(rightCode ? code : code.equals("000000") ? "111111" : "000000");
        register.findViewById(R.id.button_next).performClick();
        // The password step opens whatever code was typed; a wrong code only shows up once the
        // password is submitted.
        return Ui.next(AccountMMSetActivity.class);
    }

    private static void setPassword(AccountMMSetActivity set, String first, String again) {
        ((EditText) set.findViewById(R.id.editText_mm)).setText(first);
        ((EditText) set.findViewById(R.id.editText_mm_again)).setText(again);
        set.findViewById(R.id.button_complete).performClick();
    }

    @Test
    public void registerThenLogIn() throws Exception {
        AccountMMSetActivity set = smsStep(R.id.tv_register, NEW_PHONE, true);
        assertEquals(set.getString(R.string.register_account), ((TextView) set.findViewById(R.id.tv_title)).getText().toString());
        setPassword(set, "newpass88", "newpass88");
        // The intent from AppStart.settle must target LoginActivity with FLAG_ACTIVITY_CLEAR_TASK
        // set, and register_success must be the latest toast.
        Intent next = standin.AppStart.settle(set.getApplication());
        assertEquals(LoginActivity.class.getName(), next.getComponent().getClassName());
        assertEquals(Intent.FLAG_ACTIVITY_CLEAR_TASK, next.getFlags() & Intent.FLAG_ACTIVITY_CLEAR_TASK);
        assertEquals(set.getString(R.string.register_success), ShadowToast.getTextOfLatestToast());

        DeviceListActivity list = Ui.login(NEW_PHONE, "newpass88", false);
        // The new account owns no device, so the list shows device_list_empty.
        assertTrue(Ui.waitFor(() -> Ui.shows(list, list.getString(R.string.device_list_empty))));
    }

    @Test
    public void resetPasswordThenLogIn() throws Exception {
        AccountMMSetActivity set = smsStep(R.id.tv_forget, StandIns.PHONE, true);
        assertEquals(set.getString(R.string.reset_account), ((TextView) set.findViewById(R.id.tv_title)).getText().toString());
        setPassword(set, "resetpass9", "resetpass9");
        // A reset closes the password step, and the new password then logs in.
        assertTrue(Ui.waitFor(set::isFinishing));
        assertEquals(set.getString(R.string.user_modify_pwd_success), ShadowToast.getTextOfLatestToast());
        Ui.login(StandIns.PHONE, "resetpass9", false);
    }

    @Test
    public void refusedSteps() throws Exception {
        // RegisterActivity is opened directly with an already registered phone, so the code
        // request is refused with "User exists".
        RegisterActivity register = Robolectric.buildActivity(RegisterActivity.class).setup().get();
        ((EditText) register.findViewById(R.id.editText_phone_number)).setText(StandIns.PHONE);
        register.findViewById(R.id.tv_get_code).performClick();
        assertTrue("registered phone", Ui.waitFor(() -> "User exists".equals(ShadowToast.getTextOfLatestToast())));

        // An unregistered phone with a wrong code still reaches the password step.
        AccountMMSetActivity set = smsStep(R.id.tv_register, "13800000078", false);
        String[][] cases = {
                {"newpass88", "newpass89", set.getString(R.string.setting_mm_not_same)},
                {"short7", "short7", set.getString(R.string.setting_mm_tip)},
        };
        // These toasts are checked without waiting, so both refusals happen on the tap itself.
        for (String[] c : cases) {
            setPassword(set, c[0], c[1]);
            assertEquals(c[2], ShadowToast.getTextOfLatestToast());
        }
        // With matching passwords that pass these checks, the submit goes on and the wrong code is
        // reported as error_sms_invalid.
        setPassword(set, "newpass88", "newpass88");
        assertTrue("wrong code", Ui.waitFor(() -> set.getString(R.string.error_sms_invalid).equals(ShadowToast.getTextOfLatestToast())));
    }
}
