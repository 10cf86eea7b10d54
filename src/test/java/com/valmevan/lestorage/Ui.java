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
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.chad.library.adapter4.BaseQuickAdapter;
import com.valmevan.lestorage.model.device.bean.OneOSFile;

import com.valmevan.lestorage.ui.device.DeviceListActivity;
import com.valmevan.lestorage.ui.login.LoginActivity;
import com.valmevan.lestorage.ui.pssd.MainActivity;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

import java.lang.reflect.Field;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

import standin.AppStart;
import standin.StandIns;

/** Test helper: drives the app through its real screens while its network threads answer. */
public final class Ui {
    private Ui() {
    }

    /** The screens next() opened. */
    private static final List<ActivityController<?>> SCREENS = new ArrayList<>();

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
        return nextController(screen).get();
    }

    /** The same, as its controller (to pause and resume the screen). */
    public static <T extends Activity> ActivityController<T> nextController(Class<T> screen) throws InterruptedException {
        Intent intent = AppStart.settle(RuntimeEnvironment.getApplication());
        assertNotNull("a screen opens", intent);
        assertEquals(screen.getName(), intent.getComponent().getClassName());
        ActivityController<T> shown = Robolectric.buildActivity(screen, intent).setup();
        SCREENS.add(shown);
        return shown;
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

    /** Taps the shown text (or the clickable view holding it) under the view; false when nothing shows it. */
    public static boolean tapText(View view, String text) {
        if (view instanceof TextView && view.isShown() && text.contentEquals(((TextView) view).getText())) {
            View target = view;
            while (!target.isClickable() && target.getParent() instanceof View) {
                target = (View) target.getParent();
            }
            return target.performClick();
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                if (tapText(((ViewGroup) view).getChildAt(i), text)) {
                    return true;
                }
            }
        }
        return false;
    }

    /** The content of the dialog shown last (LenovoDialog and the other dialogs). */
    public static View dialog() {
        shadowOf(Looper.getMainLooper()).idle();
        return ShadowDialog.getLatestDialog().getWindow().getDecorView();
    }

    /** The content of the popup shown last (the file-manage panel). */
    public static View popup() {
        return shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow().getContentView();
    }

    /** A user's tap on a check box or switch (it keeps the choice only when pressed). */
    public static void tap(CompoundButton box) {
        box.setPressed(true);
        box.performClick();
        box.setPressed(false);
    }

    /** Logs in with the stand-ins' account on LoginActivity's password tab: the device list that opens. */
    public static DeviceListActivity login() throws InterruptedException {
        return login(StandIns.PHONE, StandIns.PASSWORD, false);
    }

    /** The same with another account; remember ticks "log in automatically next time". */
    public static DeviceListActivity login(String phone, String password, boolean remember) throws InterruptedException {
        for (ActivityController<?> shown : SCREENS) { // a new run: the app's static fragments leave the old screens
            if (!shown.get().isDestroyed()) {
                try {
                    shown.destroy();
                } catch (IllegalStateException e) {
                    // destroyed; its window's pending layout went with the last test's looper
                }
            }
        }
        SCREENS.clear();
        LoginActivity login = Robolectric.buildActivity(LoginActivity.class).setup().get();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
        tap(login.findViewById(R.id.cb_privacy));
        if (remember) {
            tap(login.findViewById(R.id.checkBox_remember));
        }
        ((EditText) login.findViewById(R.id.editText_phone_number)).setText(phone);
        ((EditText) login.findViewById(R.id.editText_mm)).setText(password);
        login.findViewById(R.id.button_login).performClick();
        return next(DeviceListActivity.class);
    }

    /** Logs in and opens the bound device from the device list, as a user does: the main screen. */
    public static MainActivity openDevice() throws InterruptedException {
        return openDevice(login());
    }

    /** Opens the stand-ins' device from this device list: the main screen. */
    public static MainActivity openDevice(DeviceListActivity list) throws InterruptedException {
        RecyclerView devices = list.findViewById(R.id.recycler_view);
        assertTrue("device listed", waitFor(() -> shows(list, StandIns.DEVICE_NAME)));
        devices.findViewHolderForAdapterPosition(0).itemView.performClick();
        return next(MainActivity.class);
    }

    /** Taps the text in the topmost shown window holding it (screens, dialogs, popups such as the file-manage panel). */
    @SuppressWarnings("unchecked")
    public static boolean tapInWindows(String text) throws ReflectiveOperationException {
        shadowOf(Looper.getMainLooper()).idle();
        Object windows = Class.forName("android.view.WindowManagerGlobal").getMethod("getInstance").invoke(null);
        Field views = windows.getClass().getDeclaredField("mViews");
        views.setAccessible(true);
        List<View> roots = new ArrayList<>((List<View>) views.get(windows));
        for (int i = roots.size() - 1; i >= 0; i--) {
            if (tapText(roots.get(i), text)) {
                return true;
            }
        }
        return false;
    }

    /** The names in a list of device files (an adapter of OneOSFile), in their order. */
    public static List<String> fileNames(RecyclerView list) {
        List<String> names = new ArrayList<>();
        for (Object file : ((BaseQuickAdapter<?, ?>) list.getAdapter()).getItems()) {
            names.add(((OneOSFile) file).getName());
        }
        return names;
    }

    /** The row of that list holding the file, scrolled into view. */
    public static View fileRow(RecyclerView list, String name) throws InterruptedException {
        int at = fileNames(list).indexOf(name);
        assertTrue(name + " listed", at >= 0);
        list.scrollToPosition(at);
        assertTrue(waitFor(() -> list.findViewHolderForAdapterPosition(at) != null));
        return list.findViewHolderForAdapterPosition(at).itemView;
    }
}
