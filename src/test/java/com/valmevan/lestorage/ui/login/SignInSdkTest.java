/*
 * Drives sign-in through the SDK's own screens and checks where the app goes next and what it
 * stores. In the first test, the start button starts nothing until the privacy box is ticked;
 * after that, the SDK's settings screen passes to its login screen, and resuming the start screen
 * after sign-in opens the device list with the user's details saved. In the second test, the
 * settings screen routes to the login screen while signed out and to the account page while signed
 * in, and signing out there leaves the SDK offline. In the third test, the cloud address points at
 * a port with no listener, so every token exchange fails. The tests share the LoginManage
 * singleton, the saved preferences, the SDK's status and a system property, which the third test
 * restores.
 */
package com.valmevan.lestorage.ui.login;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;

import com.lenovo.lsf.account.PsUserSettingActivity;
import com.lenovo.lsf.lenovoid.LOGIN_STATUS;
import com.lenovo.lsf.lenovoid.LenovoIDApi;
import com.lenovo.lsf.lenovoid.ui.AccountInfoActivity;
import com.lenovo.lsf.lenovoid.ui.PsLoginActivity;
import com.valmevan.lestorage.R;
import com.valmevan.lestorage.Ui;
import com.valmevan.lestorage.WithStandIns;
import com.valmevan.lestorage.model.LoginManage;
import com.valmevan.lestorage.repository.database.SharedPreferencesHelper;
import com.valmevan.lestorage.ui.device.DeviceListActivity;

import java.net.ServerSocket;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

/** Sign in on StartUseActivity through the sign-in SDK, the cloud takes its token; the SDK's account page routing. */
@RunWith(RobolectricTestRunner.class)
public class SignInSdkTest extends WithStandIns {
    /**
     * The account the asserts expect the SDK's sign-in to produce; the saved UID is built from it
     * too.
     */
    private static final String ACCOUNT = "13800000000";

    @Test
    public void startUseSignsInAndOpensDeviceList() throws Exception {
        // setup() takes the screen through create, start and resume, so its buttons take clicks.
        ActivityController<StartUseActivity> start = Robolectric.buildActivity(StartUseActivity.class).setup();
        start.get().findViewById(R.id.btn_start_use).performClick();
        // getNextStartedActivity takes the started screen off the queue, so null means the first
        // click started nothing.
        assertNull("no sign-in before agreeing", shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity());
        Ui.tap(start.get().findViewById(R.id.cb_privacy));
        start.get().findViewById(R.id.btn_start_use).performClick();
        // Pausing stands for the start screen going behind the SDK screens; the device list is
        // expected only once it is resumed after sign-in.
        start.pause();
        Ui.next(PsUserSettingActivity.class);
        PsLoginActivity login = Ui.next(PsLoginActivity.class);
        assertTrue(Ui.tapText(login.getWindow().getDecorView(), "Sign in"));
        start.resume();
        Ui.next(DeviceListActivity.class);
        assertEquals(ACCOUNT, LoginManage.getInstance().getUserInfo().getAccount());
        assertEquals("User0000", LoginManage.getInstance().getUserInfo().getNickname());
        // The UID is saved under this key as "uid-" followed by the account.
        assertEquals("uid-" + ACCOUNT, SharedPreferencesHelper.get("LENOVO_UID", ""));
    }

    @Test
    public void accountPageRoutesBySignIn() throws Exception {
        // The source has a "package:" prefix and a "-7" suffix, and the login screen gets only the
        // bare package name, "com.example.caller"; the rid passes through unchanged.
        Intent sdk = new Intent(RuntimeEnvironment.getApplication(), PsUserSettingActivity.class)
                .putExtra("source", "package:com.example.caller-7").putExtra("rid", "r1");
        Robolectric.buildActivity(PsUserSettingActivity.class, sdk).setup();
        PsLoginActivity login = Ui.next(PsLoginActivity.class);
        assertEquals("com.example.caller", login.getIntent().getStringExtra("appPackageName"));
        assertEquals("r1", login.getIntent().getStringExtra("rid"));
        // Signing in here is what sends the second launch of the same intent to the account page.
        Ui.tapText(login.getWindow().getDecorView(), "Sign in");

        Robolectric.buildActivity(PsUserSettingActivity.class, sdk).setup();
        AccountInfoActivity info = Ui.next(AccountInfoActivity.class);
        assertEquals(ACCOUNT, info.getIntent().getStringExtra("current_account"));
        assertTrue(Ui.tapText(info.getWindow().getDecorView(), "Sign out"));
        // After the sign-out tap, the SDK reports OFFLINE to any context it is asked with.
        assertEquals(LOGIN_STATUS.OFFLINE, LenovoIDApi.getStatus(info));
    }

    /** Each failed exchange of the token shows the error; the third signs out of the SDK. */
    @Test
    public void thirdFailedLoginSignsOut() throws Exception {
        // Signs in to the SDK first, so the status starts ONLINE and the third failure has
        // something to sign out of.
        PsLoginActivity login = Robolectric.buildActivity(PsLoginActivity.class).setup().get();
        Ui.tapText(login.getWindow().getDecorView(), "Sign in");
        // The earlier value is kept so the finally block can put it back for the other tests,
        // which read the same property.
        String cloud = System.getProperty("lestorage.cloud.url");
        // Port 0 lets the system pick a free port; the socket closes at the end of the try, which
        // leaves a port that refuses connections.
        try (ServerSocket closed = new ServerSocket(0)) {
            System.setProperty("lestorage.cloud.url", "http://127.0.0.1:" + closed.getLocalPort());
        }
        try {
            ActivityController<StartUseActivity> start = Robolectric.buildActivity(StartUseActivity.class).setup();
            // Each pass waits for one more toast and runs the posted work on the main looper. It
            // then expects the SDK to be ONLINE after failures 1 and 2 and OFFLINE after failure
            // 3, and pause plus resume starts the next attempt.
            for (int failures = 1; failures <= 3; failures++) {
                int toasts = failures;
                assertTrue(Ui.waitFor(() -> ShadowToast.shownToastCount() == toasts));
                shadowOf(Looper.getMainLooper()).idle();
                assertEquals(failures < 3 ? LOGIN_STATUS.ONLINE : LOGIN_STATUS.OFFLINE, LenovoIDApi.getStatus(login));
                start.pause().resume();
            }
            // None of the failed exchanges opened another screen.
            assertNull(shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity());
        } finally {
            System.setProperty("lestorage.cloud.url", cloud);
        }
    }
}
