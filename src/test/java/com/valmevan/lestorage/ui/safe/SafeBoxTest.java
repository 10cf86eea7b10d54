/*
 * Robolectric tests of the safe box screens against the StandIns device. Creating a box goes from
 * the Home tile to the intro screen, then the password screen, then the file list opened at the
 * box. Once the box exists, the same tile leads to the login screen instead. Opening sets up a box
 * through the device API and a file in its folder. A wrong password must show an error, a further
 * confirm must show the hint, and the right password must list the file. The last test checks the
 * toasts each screen shows for incomplete or invalid input.
 */
package com.valmevan.lestorage.ui.safe;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.view.View;
import android.widget.EditText;

import com.valmevan.lestorage.R;
import com.valmevan.lestorage.Ui;
import com.valmevan.lestorage.WithStandIns;
import com.valmevan.lestorage.model.LoginManage;
import com.valmevan.lestorage.model.device.api.DeviceAPI;
import com.valmevan.lestorage.repository.Retrofit.RetrofitManager;
import com.valmevan.lestorage.ui.file.FileListActivity;
import com.valmevan.lestorage.ui.pssd.MainActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.nio.file.Files;
import java.util.Map;

import standin.AppStart;
import standin.StandIns;

/** The safe box: created from the Home tile, opened with its password, a wrong one refused. */
@RunWith(RobolectricTestRunner.class)
public class SafeBoxTest extends WithStandIns {
    /**
     * Sets the field's text directly, with no key events.
     */
    private static void type(Activity screen, int id, String text) {
        ((EditText) screen.findViewById(id)).setText(text);
    }

    @Test
    public void createSafeBoxFromHomeTile() throws Exception {
        MainActivity main = Ui.openDevice();
        main.findViewById(R.id.layout_tool_safebox).performClick();
        Ui.next(SafeBoxInitActivity.class).findViewById(R.id.btn_start_use).performClick();
        SafeBoxSetSecretActivity set = Ui.next(SafeBoxSetSecretActivity.class);
        // The password is typed twice alike and a hint is given, so the screen accepts it and the
        // box is created.
        type(set, R.id.et_safebox_secret, "abc12!");
        type(set, R.id.et_safebox_secret_again, "abc12!");
        type(set, R.id.et_safebox_secret_tip, "my cat");
        set.findViewById(R.id.btn_confirm).performClick();
        FileListActivity list = Ui.next(FileListActivity.class);
        // The success toast must be the latest one by the time the file list is open, and the list
        // must show the safe box string.
        assertEquals(set.getString(R.string.safebox_init_success), ShadowToast.getTextOfLatestToast());
        assertTrue(Ui.shows(list, list.getString(R.string.tool_safebox)));

        Thread.sleep(600); // ClickUtils drops a second tap within 500 ms
        main.findViewById(R.id.layout_tool_safebox).performClick(); // now made: the tile asks for its password
        Ui.next(SafeBoxLoginActivity.class);
    }

    @Test
    public void openSafeBoxRefusesWrongPasswordThenListsFiles() throws Exception {
        String phone = "13800000102";
        // A guest user is added on both cloud and device, so the box belongs to that user's uid.
        standIns.device.addUser(standIns.cloud.addAccount(phone, StandIns.PASSWORD, "Guest"), 0);
        MainActivity main = Ui.openDevice(Ui.login(phone, StandIns.PASSWORD, false));
        // The box is created through the device API directly, blocking until the device answers,
        // so the login part starts from an existing box.
        RetrofitManager.getDeviceRetrofit(DeviceAPI.class)
                .createSafeBox(Map.<String, Object>of("key", "abc12!", "hint", "my cat")).blockingGet();
        String uid = LoginManage.getInstance().getUserInfo().getUid();
        // Twelve zero bytes go into the user's folder under the box's area on the device, to be
        // listed once the box is opened.
        Files.write(new File(folder, "safebox/" + uid + "/note.txt").toPath(), new byte[12]);

        main.findViewById(R.id.layout_tool_safebox).performClick();
        SafeBoxLoginActivity login = Ui.next(SafeBoxLoginActivity.class);
        View error = login.findViewById(R.id.tv_safebox_error_tip);
        type(login, R.id.et_safebox_secret, "abc12?");
        login.findViewById(R.id.btn_confirm).performClick();
        // A wrong password shows the error tip while the hint stays hidden.
        assertTrue(Ui.waitFor(() -> error.getVisibility() == View.VISIBLE));
        assertFalse(login.findViewById(R.id.tv_safebox_secret_tip).isShown());
        // Confirming again with the same wrong password shows the hint, prefixed with "Hint: ".
        login.findViewById(R.id.btn_confirm).performClick();
        assertTrue(Ui.waitFor(() -> Ui.shows(login, "Hint: my cat")));

        type(login, R.id.et_safebox_secret, "abc12!");
        login.findViewById(R.id.btn_confirm).performClick();
        FileListActivity list = Ui.next(FileListActivity.class);
        // The file list opens at the box's root path.
        assertEquals("safebox/", list.getIntent().getStringExtra("path"));
        assertTrue(Ui.waitFor(() -> Ui.shows(list, "note.txt")));
    }

    @Test
    public void badPasswordOrHintIsRefusedBeforeAsking() throws Exception {
        Ui.openDevice();
        SafeBoxSetSecretActivity set = Robolectric.buildActivity(SafeBoxSetSecretActivity.class).setup().get();
        // Each row holds the password, its repeat, the hint and the name of the string resource
        // whose toast must follow. The names are resolved at run time with getIdentifier.
        String[][] cases = {{"abc12!", "abc12!", "", "safebox_secret_input_all"},
                {"abcdef1", "abcdef1", "my cat", "safebox_set_secret_desc"},
                {"abc12!", "abc12?", "my cat", "safebox_secret_input_not_same"},
                {"abc12!", "abc12!", "cat", "safebox_secret_input_tip_ok"}};
        for (String[] c : cases) {
            type(set, R.id.et_safebox_secret, c[0]);
            type(set, R.id.et_safebox_secret_again, c[1]);
            type(set, R.id.et_safebox_secret_tip, c[2]);
            set.findViewById(R.id.btn_confirm).performClick();
            int id = set.getResources().getIdentifier(c[3], "string", set.getPackageName());
            assertEquals(set.getString(id), ShadowToast.getTextOfLatestToast());
        }
        SafeBoxLoginActivity login = Robolectric.buildActivity(SafeBoxLoginActivity.class).setup().get();
        // Confirming with an empty password field must ask for the password.
        login.findViewById(R.id.btn_confirm).performClick();
        assertEquals(login.getString(R.string.hint_input_pdd), ShadowToast.getTextOfLatestToast());
        // AppStart.settle on the application must return null after these refusals.
        assertNull(AppStart.settle(RuntimeEnvironment.getApplication()));
    }
}
