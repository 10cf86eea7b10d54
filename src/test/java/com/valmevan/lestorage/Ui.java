package com.valmevan.lestorage;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.valmevan.lestorage.ui.device.DeviceListActivity;
import com.valmevan.lestorage.ui.login.LoginActivity;
import com.valmevan.lestorage.ui.pssd.MainActivity;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

import java.time.Duration;
import java.util.function.BooleanSupplier;

import standin.AppStart;
import standin.StandIns;

/** Test helper: drives the app through its real screens while its network threads answer. */
public final class Ui {
    private Ui() {
    }

    /** Runs the main looper and waits for the app's background threads until the condition holds (5 s at most). */
    public static boolean waitFor(BooleanSupplier condition) throws InterruptedException {
        for (int i = 0; i < 50; i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
            if (condition.getAsBoolean()) {
                return true;
            }
            Thread.sleep(100);
        }
        return false;
    }

    /** The screen the app opens next (waiting for it), built and shown as Android would. */
    public static <T extends Activity> T next(Class<T> screen) throws InterruptedException {
        Intent intent = AppStart.settle(RuntimeEnvironment.getApplication());
        assertNotNull("a screen opens", intent);
        assertEquals(screen.getName(), intent.getComponent().getClassName());
        return Robolectric.buildActivity(screen, intent).setup().get();
    }

    /** Whether a shown TextView under the view has this text. */
    public static boolean shows(View view, String text) {
        if (view instanceof TextView && view.isShown() && text.contentEquals(((TextView) view).getText())) {
            return true;
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                if (shows(((ViewGroup) view).getChildAt(i), text)) {
                    return true;
                }
            }
        }
        return false;
    }

    public static boolean shows(Activity activity, String text) {
        return shows(activity.getWindow().getDecorView(), text);
    }

    /** A user's tap on a check box (it keeps the choice only when pressed). */
    public static void tap(CheckBox box) {
        box.setPressed(true);
        box.performClick();
        box.setPressed(false);
    }

    /** Logs in with the stand-ins' account on LoginActivity's password tab: the device list that opens. */
    public static DeviceListActivity login() throws InterruptedException {
        LoginActivity login = Robolectric.buildActivity(LoginActivity.class).setup().get();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
        tap(login.findViewById(R.id.cb_privacy));
        ((EditText) login.findViewById(R.id.editText_phone_number)).setText(StandIns.PHONE);
        ((EditText) login.findViewById(R.id.editText_mm)).setText(StandIns.PASSWORD);
        login.findViewById(R.id.button_login).performClick();
        return next(DeviceListActivity.class);
    }

    /** Logs in and opens the bound device from the device list, as a user does: the main screen. */
    public static MainActivity openDevice() throws InterruptedException {
        DeviceListActivity list = login();
        RecyclerView devices = list.findViewById(R.id.recycler_view);
        assertTrue("device listed", waitFor(() -> shows(list, StandIns.DEVICE_NAME)));
        devices.findViewHolderForAdapterPosition(0).itemView.performClick();
        return next(MainActivity.class);
    }
}
