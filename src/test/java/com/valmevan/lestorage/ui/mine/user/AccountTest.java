/*
 * Tests the account screens end to end. Each test picks or creates an account with account, logs
 * it in and walks from the device's Mine tab to AccountInfoActivity with accountScreen, then
 * drives the nickname, password, avatar, log-out and delete flows through their screens. opened
 * takes the intent AppStart.settle returns, checks that it names the expected screen, and hands it
 * back so the screen can be built from it. Ui.next is used where the helper yields the activity
 * itself. Results are read back from toasts, the UserInfoDao table, LoginManage's login state and
 * the standIns cloud and device.
 */
package com.valmevan.lestorage.ui.mine.user;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AppOpsManager;
import android.app.Dialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.net.Uri;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageView;

import com.valmevan.lestorage.R;
import com.valmevan.lestorage.Ui;
import com.valmevan.lestorage.WithStandIns;
import com.valmevan.lestorage.model.LoginManage;
import com.valmevan.lestorage.repository.database.dao.UserInfoDao;
import com.valmevan.lestorage.ui.device.DeviceListActivity;
import com.valmevan.lestorage.ui.login.LoginActivity;
import com.valmevan.lestorage.ui.pssd.MainActivity;
import com.valmevan.lestorage.widget.CustomItemView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.FileOutputStream;

import standin.AppStart;
import standin.StandIns;

/** My account: shown, nickname, password by SMS code, avatar, log out, delete. */
@RunWith(RobolectricTestRunner.class)
public class AccountTest extends WithStandIns {
    /**
     * Counts the accounts made by account and is appended to a fixed prefix, so the first call
     * gives 13900000000 and the second 13900000001. It is never reset in this class.
     */
    private static int accounts;

    /** A new account (a user of the device) logged in, or the stand-ins' own one for null. */
    private static String account(String nickname) {
        if (nickname == null) {
            return StandIns.PHONE;
        }
        String phone = "1390000000" + accounts++;
        // The cloud account is created first and its result is added as a user of the device. The
        // returned phone is what the test later logs in with.
        standIns.device.addUser(standIns.cloud.addAccount(phone, StandIns.PASSWORD, nickname), 0);
        return phone;
    }

    /** Logs the phone in, opens the device, its Mine tab and the Account screen. */
    private static ActivityController<AccountInfoActivity> accountScreen(String phone) throws InterruptedException {
        // Ui.login with false, passed to Ui.openDevice, yields the main screen for this user.
        MainActivity main = Ui.openDevice(Ui.login(phone, StandIns.PASSWORD, false));
        ((ViewGroup) main.findViewById(R.id.tab_layout)).getChildAt(3).performClick();
        // Child 3 of the tab layout, clicked just above, is the Mine tab. Its user-info row is
        // waited for because it is not there at once.
        assertTrue(Ui.waitFor(() -> main.findViewById(R.id.layout_user_info) != null));
        main.findViewById(R.id.layout_user_info).performClick();
        // The tap on the row starts AccountInfoActivity, and opened checks the started intent
        // names it. The controller is returned rather than the activity, so tests can pause and
        // resume the screen.
        return Robolectric.buildActivity(AccountInfoActivity.class, opened(AccountInfoActivity.class)).setup();
    }

    private static Intent opened(Class<? extends Activity> screen) throws InterruptedException {
        // The intent must name the expected screen class, otherwise the tap opened a different
        // screen. The same intent is returned so the screen built from it gets its extras.
        Intent intent = AppStart.settle(RuntimeEnvironment.getApplication());
        assertEquals(screen.getName(), intent.getComponent().getClassName());
        return intent;
    }

    private static void type(Activity screen, int id, String text) {
        ((EditText) screen.findViewById(id)).setText(text);
    }

    @Test
    public void accountShowsNicknameAndCloudAccount() throws Exception {
        AccountInfoActivity account = accountScreen(account(null)).get();
        // The default account's nickname is shown at once.
        assertEquals("Owner", ((CustomItemView) account.findViewById(R.id.layout_nickname)).getInfo());
        CustomItemView number = account.findViewById(R.id.layout_account_number);
        // The account number arrives later, so it is waited for, and it is shown as the phone
        // number with a "u" prefix.
        assertTrue(Ui.waitFor(() -> ("u" + StandIns.PHONE).equals(number.getInfo())));
    }

    @Test
    public void nicknameChangeIsSavedAndShown() throws Exception {
        ActivityController<AccountInfoActivity> account = accountScreen(account("Guest"));
        account.get().findViewById(R.id.layout_nickname).performClick();
        // Ui.next yields the screen that the tap just started.
        ModifyNicknameActivity modify = Ui.next(ModifyNicknameActivity.class);
        type(modify, R.id.edit_nickname, "Neo2024");
        modify.findViewById(R.id.tv_right).performClick();
        assertTrue(Ui.waitFor(modify::isFinishing));
        assertEquals(modify.getString(R.string.user_edit_nickname_success), ShadowToast.getTextOfLatestToast());
        String uid = LoginManage.getInstance().getUserInfo().getUid();
        // The nickname is also checked in the local table under the logged-in user's uid, not only
        // on screen.
        assertEquals("Neo2024", UserInfoDao.queryByUid(uid).getNickname());
        // The account screen is paused and resumed, and the new nickname is expected on it after
        // the resume.
        account.pause().resume();
        assertEquals("Neo2024", ((CustomItemView) account.get().findViewById(R.id.layout_nickname)).getInfo());
    }

    @Test
    public void passwordChangedWithSmsCodeLogsInAnew() throws Exception {
        String phone = account("Guest");
        accountScreen(phone).get().findViewById(R.id.layout_modify_pwd).performClick();
        ModifyPwdActivity modify = Ui.next(ModifyPwdActivity.class);
        type(modify, R.id.edit_pdd, "newpass99");
        type(modify, R.id.edit_pdd_again, "newpass99");
        // The code is requested with both password fields already filled. The send-success toast
        // is waited for before the code is read back.
        modify.findViewById(R.id.tv_get_code).performClick();
        assertTrue(Ui.waitFor(() -> modify.getString(R.string.send_sms_success).equals(ShadowToast.getTextOfLatestToast())));
        // standIns.cloud.sms(phone) gives the code that was sent to this phone, and it is typed in
        // as a user would type it.
        type(modify, R.id.editText_verification_code, standIns.cloud.sms(phone));
        modify.findViewById(R.id.tv_right).performClick();
        assertTrue(Ui.waitFor(modify::isFinishing));
        assertEquals(modify.getString(R.string.user_modify_pwd_success), ShadowToast.getTextOfLatestToast());
        // Logging in with the new password shows that the change took effect in the cloud.
        Ui.login(phone, "newpass99", false);
    }

    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    public void avatarPickedCroppedAndUploaded() throws Exception {
        ActivityController<AccountInfoActivity> controller = accountScreen(account("Guest"));
        AccountInfoActivity account = controller.get();
        // A 600 by 400 red PNG is written to the cache directory as the picked picture. The NATIVE
        // graphics mode set above lets Bitmap.compress produce real PNG bytes.
        File picture = new File(account.getCacheDir(), "picked.png");
        Bitmap bitmap = Bitmap.createBitmap(600, 400, Bitmap.Config.ARGB_8888);
        bitmap.eraseColor(Color.RED);
        try (FileOutputStream out = new FileOutputStream(picture)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        // The storage app-op is marked as allowed for this app's uid and package before the avatar
        // row is tapped.
        shadowOf(account.getSystemService(AppOpsManager.class)).setMode(AppOpsManager.OPSTR_MANAGE_EXTERNAL_STORAGE,
                account.getApplicationInfo().uid, account.getPackageName(), AppOpsManager.MODE_ALLOWED);
        account.findViewById(R.id.layout_avatar).performClick();
        // Choosing the from-phone option starts a picker. Its result is then fed back with
        // receiveResult as RESULT_OK, carrying the PNG's file URI as its data.
        assertTrue(Ui.tapText(Ui.dialog(), account.getString(R.string.user_avatar_from_phone)));
        shadowOf(account).receiveResult(shadowOf(account).getNextStartedActivity(), Activity.RESULT_OK,
                new Intent().setData(Uri.fromFile(picture)));
        // The picked image leads the app to start ModifyAvatarActivity, which is built from that
        // intent, and then its right button is tapped.
        ModifyAvatarActivity modify = Robolectric.buildActivity(ModifyAvatarActivity.class,
                opened(ModifyAvatarActivity.class)).setup().get();
        modify.findViewById(R.id.tv_right).performClick();
        assertTrue(Ui.waitFor(modify::isFinishing));
        File downloads = new File(LoginManage.getInstance().getUserSettings().getDownloadPath());
        // Once the avatar screen finishes, no file whose name starts with cropped_ is left in the
        // download folder.
        assertEquals(0, downloads.list((dir, name) -> name.startsWith("cropped_")).length);

        ImageView avatar = account.findViewById(R.id.iv_avatar);
        // The avatar view is still empty right after the upload. It only gets an image after the
        // screen is paused and resumed, and even then only after a wait.
        assertEquals(null, avatar.getDrawable());
        controller.pause().resume();
        assertTrue(Ui.waitFor(() -> avatar.getDrawable() != null));
    }

    @Test
    public void logOutReturnsToLogin() throws Exception {
        accountScreen(account(null)).get().findViewById(R.id.layout_logout).performClick();
        Intent login = opened(LoginActivity.class);
        // The flags must be exactly CLEAR_TASK together with NEW_TASK, and LoginManage must no
        // longer report a login.
        assertEquals(Intent.FLAG_ACTIVITY_CLEAR_TASK | Intent.FLAG_ACTIVITY_NEW_TASK, login.getFlags());
        assertFalse(LoginManage.getInstance().isLogin());
    }

    @Test
    public void deletedAccountLeavesTheDevice() throws Exception {
        String phone = account("Guest");
        accountScreen(phone).get().findViewById(R.id.layout_delete).performClick();
        UserLogoffActivity logoff = Ui.next(UserLogoffActivity.class);
        // The log-off button stays disabled until the agree row is tapped.
        assertFalse(logoff.findViewById(R.id.btn_logoff).isEnabled());
        logoff.findViewById(R.id.layout_agree).performClick();
        // The 600 ms pause clears the app's double-tap guard between the two taps.
        Thread.sleep(600);
        logoff.findViewById(R.id.btn_logoff).performClick();
        Dialog sure = ShadowDialog.getLatestDialog(); // before the main screen's offline tip can show over it
        ((EditText) sure.findViewById(R.id.et_dialog_input)).setText(logoff.getString(R.string.user_logoff_sure_input));
        sure.findViewById(R.id.btn_dialog_right).performClick();
        opened(LoginActivity.class);
        assertEquals(logoff.getString(R.string.user_logoff_success), ShadowToast.getTextOfLatestToast());
        assertFalse(LoginManage.getInstance().isLogin());

        // Logging in again still works, but the device list shows its empty text, because the
        // account no longer belongs to the device.
        DeviceListActivity list = Ui.login(phone, StandIns.PASSWORD, false);
        assertTrue(Ui.waitFor(() -> Ui.shows(list, list.getString(R.string.device_list_empty))));
    }

    @Test
    public void accountEditsRefuseBadInput() throws Exception {
        String phone = account("Guest");
        ActivityController<AccountInfoActivity> account = accountScreen(phone);
        account.get().findViewById(R.id.layout_nickname).performClick();
        ModifyNicknameActivity nickname = Ui.next(ModifyNicknameActivity.class);
        // A nickname with a space and punctuation is refused with the nickname-rules toast.
        type(nickname, R.id.edit_nickname, "no spaces!");
        nickname.findViewById(R.id.tv_right).performClick();
        assertEquals(nickname.getString(R.string.user_edit_nickname_desc), ShadowToast.getTextOfLatestToast());

        Thread.sleep(600);
        account.get().findViewById(R.id.layout_modify_pwd).performClick();
        ModifyPwdActivity pwd = Ui.next(ModifyPwdActivity.class);
        // Each row holds the password, its repeat, the code and the name of the expected toast.
        // The three rows cover mismatched passwords, a seven-character password and a missing
        // code. The toast's string id is looked up by that name with getIdentifier.
        String[][] cases = {{"newpass99", "newpass98", "1", "setting_mm_not_same"},
                {"short12", "short12", "1", "setting_mm_tip"}, {"newpass99", "newpass99", "", "hint_verification_code"}};
        for (String[] c : cases) {
            type(pwd, R.id.edit_pdd, c[0]);
            type(pwd, R.id.edit_pdd_again, c[1]);
            type(pwd, R.id.editText_verification_code, c[2]);
            pwd.findViewById(R.id.tv_right).performClick();
            assertEquals(pwd.getString(pwd.getResources().getIdentifier(c[3], "string", pwd.getPackageName())),
                    ShadowToast.getTextOfLatestToast());
        }
        pwd.findViewById(R.id.tv_get_code).performClick();
        assertTrue(Ui.waitFor(() -> pwd.getString(R.string.send_sms_success).equals(ShadowToast.getTextOfLatestToast())));
        // A code that differs from the one sent is typed: 111111 if the sent code happens to be
        // 000000, and 000000 otherwise.
        type(pwd, R.id.editText_verification_code, standIns.cloud.sms(phone).equals("000000") ? "111111" : "000000");
        pwd.findViewById(R.id.tv_right).performClick();
        // The wait's result is not checked. The assert below reports whichever toast was actually
        // shown.
        Ui.waitFor(() -> pwd.getString(R.string.error_sms_invalid).equals(ShadowToast.getTextOfLatestToast()));
        assertEquals(pwd.getString(R.string.error_sms_invalid), ShadowToast.getTextOfLatestToast());
        // A rejected code leaves the password screen open.
        assertFalse(pwd.isFinishing());

        Thread.sleep(600);
        account.get().findViewById(R.id.layout_delete).performClick();
        UserLogoffActivity logoff = Ui.next(UserLogoffActivity.class);
        logoff.findViewById(R.id.layout_agree).performClick();
        Thread.sleep(600);
        logoff.findViewById(R.id.btn_logoff).performClick();
        Dialog sure = ShadowDialog.getLatestDialog(); // before the main screen's offline tip can show over it
        ((EditText) sure.findViewById(R.id.et_dialog_input)).setText("no");
        sure.findViewById(R.id.btn_dialog_right).performClick();
        assertEquals(logoff.getString(R.string.unbind_input_error), ShadowToast.getTextOfLatestToast());
        assertNotNull(LoginManage.getInstance().getUserInfo());
        assertTrue(LoginManage.getInstance().isLogin());
    }
}
