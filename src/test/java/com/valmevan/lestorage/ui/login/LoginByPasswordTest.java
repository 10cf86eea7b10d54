package com.valmevan.lestorage.ui.login;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.TextView;

import com.valmevan.lestorage.R;
import com.valmevan.lestorage.ui.device.DeviceListActivity;

import java.io.IOException;
import java.nio.file.Files;
import java.time.Duration;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import standin.AppStart;
import standin.StandIns;

/** J5: log in with phone and password on LoginActivity's first tab; DeviceListActivity lists the bound device. */
@RunWith(RobolectricTestRunner.class)
public class LoginByPasswordTest {
    private static StandIns standIns;

    @BeforeClass
    public static void startStandIns() throws IOException {
        standIns = new StandIns(Files.createTempDirectory("device").toFile(), 0);
    }

    @AfterClass
    public static void stopStandIns() throws IOException {
        standIns.stop();
    }

    @Test
    public void passwordLoginOpensDeviceList() throws Exception {
        LoginActivity login = Robolectric.buildActivity(LoginActivity.class).setup().get();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
        CheckBox privacy = login.findViewById(R.id.cb_privacy);
        privacy.setPressed(true); // a tap: the box keeps the choice only when pressed
        privacy.performClick();
        privacy.setPressed(false);
        ((EditText) login.findViewById(R.id.editText_phone_number)).setText(StandIns.PHONE);
        ((EditText) login.findViewById(R.id.editText_mm)).setText(StandIns.PASSWORD);
        login.findViewById(R.id.button_login).performClick();

        Intent next = AppStart.settle(login.getApplication());
        assertEquals(DeviceListActivity.class.getName(), next.getComponent().getClassName());
        DeviceListActivity list = Robolectric.buildActivity(DeviceListActivity.class, next).setup().get();
        boolean listed = false;
        for (int i = 0; i < 40 && !listed; i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
            Thread.sleep(100);
            listed = shows(list.getWindow().getDecorView(), StandIns.DEVICE_NAME);
        }
        assertTrue("device list shows " + StandIns.DEVICE_NAME, listed);
    }

    private static boolean shows(View view, String text) {
        if (view instanceof TextView && text.contentEquals(((TextView) view).getText()) && view.isShown()) {
            return true;
        }
        if (view instanceof android.view.ViewGroup) {
            android.view.ViewGroup group = (android.view.ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) {
                if (shows(group.getChildAt(i), text)) {
                    return true;
                }
            }
        }
        return false;
    }
}
