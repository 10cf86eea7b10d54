/*
 * Checks the cold start with no saved user: the manifest's application class is running and has
 * bound its service, and the launcher starts the login screen and finishes itself.
 */
package com.valmevan.lestorage.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;

import com.valmevan.lestorage.MyApplication;
import com.valmevan.lestorage.ui.login.LoginActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

/** The app starts as its host starts it: MyApplication from the manifest, then the launcher. */
@RunWith(RobolectricTestRunner.class)
public class AppStartTest {
    @Test
    public void launcherWithNoSavedUserOpensLogin() {
        // No Config override here, so Robolectric builds the application class named in the
        // manifest.
        assertTrue(RuntimeEnvironment.getApplication() instanceof MyApplication);
        // Idling the main looper delivers the pending service connection.
        shadowOf(Looper.getMainLooper()).idle();
        assertNotNull("FusionService bound", MyApplication.getService());

        ActivityController<LauncherActivity> launcher = Robolectric.buildActivity(LauncherActivity.class).setup();
        shadowOf(Looper.getMainLooper()).idle();
        Intent next = shadowOf(launcher.get()).getNextStartedActivity();
        assertEquals(LoginActivity.class.getName(), next.getComponent().getClassName());
        assertTrue(launcher.get().isFinishing());

        // Builds the login screen from the launcher's intent; the test fails if its setup throws.
        Robolectric.buildActivity(LoginActivity.class, next).setup();
        shadowOf(Looper.getMainLooper()).idle();
    }
}
