/*
 * Covers the device's user screens reached from the Mine tab. userList opens the device, taps tab
 * 3 and the user-manage row, and returns UserListActivity, whose rows each listing test waits for.
 * Extra users are added beforehand with standIns.cloud.addAccount and standIns.device.addUser. The
 * invite test decodes the QR bitmap from its ImageView with ZXing. The save test checks the
 * download folder and the media-scan broadcast. The info test brackets a login with
 * second-resolution timestamps.
 */
package com.valmevan.lestorage.ui.mine.user;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import com.google.zxing.BinaryBitmap;
import com.google.zxing.RGBLuminanceSource;
import com.google.zxing.common.HybridBinarizer;
import com.google.zxing.qrcode.QRCodeReader;
import com.valmevan.lestorage.R;
import com.valmevan.lestorage.Ui;
import com.valmevan.lestorage.WithStandIns;
import com.valmevan.lestorage.model.LoginManage;
import com.valmevan.lestorage.ui.pssd.MainActivity;
import com.valmevan.lestorage.widget.CustomItemView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.text.SimpleDateFormat;

import standin.StandIns;

/** The device's users, inviting one with a QR code and saving it, a user's info. */
@RunWith(RobolectricTestRunner.class)
public class DeviceUsersTest extends WithStandIns {
    /** The owner's user list, opened from the Mine tab. */
    private static UserListActivity userList() throws InterruptedException {
        MainActivity main = Ui.openDevice();
        ((ViewGroup) main.findViewById(R.id.tab_layout)).getChildAt(3).performClick();
        // The user-manage row is only there once the Mine tab's content has been built, so it is
        // waited for.
        assertTrue(Ui.waitFor(() -> main.findViewById(R.id.layout_user_manage) != null));
        main.findViewById(R.id.layout_user_manage).performClick();
        return Ui.next(UserListActivity.class);
    }

    @Test
    public void usersOfTheDeviceAreListed() throws Exception {
        standIns.device.addUser(standIns.cloud.addAccount("13900000097", StandIns.PASSWORD, "Guest97"), 0);
        UserListActivity list = userList();
        // Only the added user is waited for, because the rows load after the screen opens. Each
        // role line is the role, a middle dot and the phone number with a "u" prefix, and the
        // caller's own nickname is followed by a marker.
        assertTrue(Ui.waitFor(() -> Ui.shows(list, "Guest97")));
        assertTrue(Ui.shows(list, "Owner (我)"));
        assertTrue(Ui.shows(list, "Administrator · u" + StandIns.PHONE));
        assertTrue(Ui.shows(list, "Member · u13900000097"));
    }

    @Test
    public void inviteShowsQrCodeOfANewShareCode() throws Exception {
        userList().findViewById(R.id.btn_add).performClick();
        AddUserActivity add = Ui.next(AddUserActivity.class);
        // The validity text shows once the share code is in, and the QR image is read after it.
        assertTrue(Ui.waitFor(() -> Ui.shows(add, "Valid for 30 minutes")));
        Bitmap qr = ((BitmapDrawable) ((ImageView) add.findViewById(R.id.invite_code)).getDrawable()).getBitmap();
        // The bitmap's ARGB pixels are copied row by row into the int array that
        // RGBLuminanceSource takes. HybridBinarizer then turns them into the black-and-white
        // matrix that QRCodeReader decodes.
        int[] pixels = new int[qr.getWidth() * qr.getHeight()];
        qr.getPixels(pixels, 0, qr.getWidth(), 0, 0, qr.getWidth(), qr.getHeight());
        String text = new QRCodeReader().decode(new BinaryBitmap(new HybridBinarizer(
                new RGBLuminanceSource(qr.getWidth(), qr.getHeight(), pixels)))).getText();
        // The decoded text must be InviteCode_ followed by exactly eight digits, and the text
        // itself serves as the failure message.
        assertTrue(text, text.matches("InviteCode_\\d{8}"));
    }

    @Test
    public void inviteQrCodeIsSavedToGallery() throws Exception {
        Ui.openDevice();
        // AddUserActivity is built directly here, not reached through the user list.
        AddUserActivity add = Robolectric.buildActivity(AddUserActivity.class).setup().get();
        assertTrue(Ui.waitFor(() -> Ui.shows(add, "Valid for 30 minutes")));
        add.findViewById(R.id.btn_download).performClick();
        assertTrue(Ui.shows(Ui.dialog(), add.getString(R.string.save_qr_success)));
        // Only names made of IMG_, digits or dashes, and .jpg are counted, and exactly one
        // non-empty file must match.
        File[] saved = new File(LoginManage.getInstance().getUserSettings().getDownloadPath())
                .listFiles((dir, name) -> name.matches("IMG_[-\\d]+\\.jpg"));
        assertEquals(1, saved.length);
        assertTrue(saved[0].length() > 0);
        // The first broadcast sent must be the media scan for that file's URI.
        Intent scan = shadowOf(RuntimeEnvironment.getApplication()).getBroadcastIntents().get(0);
        assertEquals(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE, scan.getAction());
        assertEquals(Uri.fromFile(saved[0]), scan.getData());
    }

    @Test
    public void userInfoShowsNicknameAndLastAccess() throws Exception {
        String phone = "13900000100";
        standIns.device.addUser(standIns.cloud.addAccount(phone, StandIns.PASSWORD, "Guest100"), 0);
        // Seconds taken before and after the login bound the last-access time. The shown time,
        // parsed at second precision, must fall between them.
        long from = System.currentTimeMillis() / 1000;
        Ui.openDevice(Ui.login(phone, StandIns.PASSWORD, false));
        long to = System.currentTimeMillis() / 1000;

        UserListActivity list = userList();
        assertTrue(Ui.waitFor(() -> Ui.shows(list, "Guest100")));
        // Tapping the nickname text opens that user's info screen.
        Ui.tapText(list.getWindow().getDecorView(), "Guest100");
        UserInfoActivity info = Ui.next(UserInfoActivity.class);
        assertEquals("Guest100", ((CustomItemView) info.findViewById(R.id.layout_nickname)).getInfo());
        String at = ((CustomItemView) info.findViewById(R.id.layout_login_time)).getInfo();
        long shown = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").parse(at).getTime() / 1000;
        assertTrue(at, shown >= from && shown <= to);
        // The unbind row is hidden on this info screen.
        assertEquals(View.GONE, info.findViewById(R.id.layout_unbind).getVisibility());
    }
}
