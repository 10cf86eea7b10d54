/*
 * Covers adding a device from the device list by the LAN scan, by a bind QR and by an invite QR,
 * along with the refusals and edge cases of each. QR images are drawn with ZXing into real
 * bitmaps, compressed to PNG and registered with the shadow content resolver under a media URI.
 * They are then picked through QrCodeActivity's gallery chooser, and the RealGetBitmap shadow
 * makes MediaStore decode those bytes so the activity reads the actual code. Each test gets its
 * own StandIns in a new temp folder, created before it and stopped after it.
 */
package com.valmevan.lestorage.ui.device;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AppOpsManager;
import android.content.ContentResolver;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.net.Uri;
import android.os.Looper;
import android.os.Process;
import android.provider.MediaStore;

import androidx.recyclerview.widget.RecyclerView;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.common.BitMatrix;
import com.google.zxing.qrcode.QRCodeWriter;
import com.valmevan.lestorage.R;
import com.valmevan.lestorage.Ui;
import com.valmevan.lestorage.model.scan.OnScanDeviceListener;
import com.valmevan.lestorage.model.scan.ScanDeviceManager;
import com.valmevan.lestorage.repository.database.bean.DeviceInfo;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.file.Files;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import standin.StandIns;

/**
 * Bind the unbound device found by the LAN scan or by its QR code, join a shared device by an invite QR; the
 * QR images are made from the input and picked from the gallery (real pixels: NATIVE graphics).
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(shadows = DeviceBindTest.RealGetBitmap.class)
public class DeviceBindTest {
    /**
     * Created for each test, so bindings and added accounts do not carry over from one test to the
     * next.
     */
    private StandIns standIns;
    /**
     * Counter that gives each generated image its own media URI; it is static, so each call gets a
     * higher number than the one before.
     */
    private static int images;

    @Before
    public void startStandIns() throws IOException {
        standIns = new StandIns(Files.createTempDirectory("device").toFile(), 0, false);
    }

    @After
    public void stopStandIns() throws IOException {
        standIns.stop();
    }

    /** The add menu's entry on the device list: the screen it opens. */
    private static <T extends Activity> T add(DeviceListActivity list, int entry, Class<T> screen) throws InterruptedException {
        // Waiting for the empty-list text first makes sure the list has loaded before the add
        // button is tapped; it also requires that the account has no device yet.
        assertTrue(Ui.waitFor(() -> Ui.shows(list, list.getString(R.string.device_list_empty))));
        list.findViewById(R.id.btn_add).performClick();
        assertTrue(Ui.tapText(Ui.dialog(), list.getString(entry)));
        return Ui.next(screen);
    }

    /**
     * MediaStore's getBitmap as the platform has it (Robolectric's own shadow hands back a blank 100 px bitmap): the
     * picked image decoded from the content resolver.
     */
    @Implements(MediaStore.Images.Media.class)
    public static class RealGetBitmap {
        @Implementation
        protected static Bitmap getBitmap(ContentResolver resolver, Uri uri) throws IOException {
            // try-with-resources closes the stream; decodeStream returns null if the bytes are not
            // an image.
            try (InputStream in = resolver.openInputStream(uri)) {
                return BitmapFactory.decodeStream(in);
            }
        }
    }

    /** A QR image of the text in the gallery. */
    private static Uri qrImage(String text) throws Exception {
        // The matrix is 300 by 300, the same size as the bitmap below, so every pixel is set from
        // it: set bits become black and all others white.
        BitMatrix matrix = new QRCodeWriter().encode(text, BarcodeFormat.QR_CODE, 300, 300);
        Bitmap bitmap = Bitmap.createBitmap(300, 300, Bitmap.Config.ARGB_8888);
        for (int x = 0; x < 300; x++) {
            for (int y = 0; y < 300; y++) {
                bitmap.setPixel(x, y, matrix.get(x, y) ? Color.BLACK : Color.WHITE);
            }
        }
        ByteArrayOutputStream png = new ByteArrayOutputStream();
        // PNG is lossless, so decoding gives back exactly these pixels; the quality value 100 has
        // no effect for PNG.
        bitmap.compress(Bitmap.CompressFormat.PNG, 100, png);
        // The URI only needs to be unique; the pre-increment makes the first one end in 1.
        Uri uri = Uri.parse("content://media/external/images/media/" + (++images));
        // Registering the bytes under the URI makes openInputStream on it return them, and
        // RealGetBitmap then decodes them.
        shadowOf(RuntimeEnvironment.getApplication().getContentResolver()).registerInputStream(uri, new ByteArrayInputStream(png.toByteArray()));
        return uri;
    }

    /** All-files access, as the user leaves it (MODE_IGNORED) or grants it on the system's page (MODE_ALLOWED). */
    private static void storageAccess(int mode) {
        // Sets the all-files app op for the app's own uid and package; the gallery test shows the
        // screen asks for access when it is left ignored.
        shadowOf(RuntimeEnvironment.getApplication().getSystemService(AppOpsManager.class)).setMode(
                AppOpsManager.OPSTR_MANAGE_EXTERNAL_STORAGE, Process.myUid(), RuntimeEnvironment.getApplication().getPackageName(), mode);
    }

    /** Picks the image from the gallery on QrCodeActivity (storage access granted). */
    private static void pick(QrCodeActivity qr, Uri image) {
        assertTrue(Ui.tapText(qr.getWindow().getDecorView(), qr.getString(R.string.scan_qr_select_pic)));
        // Tapping the option starts a chooser for a result, which the shadow records so the test
        // can answer it.
        Intent chooser = shadowOf(qr).getNextStartedActivityForResult().intent;
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        // Answers the chooser as if the user had picked the image, with its URI as the result
        // data.
        shadowOf(qr).receiveResult(chooser, Activity.RESULT_OK, new Intent().setData(image));
    }

    /** The QR's text read from the gallery and handed back to the list, whose dialog is then confirmed. */
    private static void scanQr(DeviceListActivity list, String text) throws Exception {
        storageAccess(AppOpsManager.MODE_ALLOWED);
        QrCodeActivity qr = add(list, R.string.device_add_qr, QrCodeActivity.class);
        pick(qr, qrImage(text));
        // The QR screen finishes once it has read a code, so its finishing marks a successful
        // read.
        assertTrue(Ui.waitFor(qr::isFinishing));
        // The QR screen's result code and intent are handed to the list by hand through its
        // shadow.
        shadowOf(list).receiveResult(qr.getIntent(), shadowOf(qr).getResultCode(), shadowOf(qr).getResultIntent());
        // The list asks for confirmation before it binds or joins; the return value of tapText is
        // not asserted, so a missing dialog only shows up later through the toast check.
        Ui.tapText(Ui.dialog(), list.getString(R.string.confirm));
    }

    @Test
    public void bindScannedDevice() throws Exception {
        DeviceListActivity list = Ui.login();
        DeviceScanActivity scan = add(list, R.string.device_add_scan, DeviceScanActivity.class);
        // the scan ends when no reply came for 10 s
        assertTrue(Ui.waitFor(() -> Ui.shows(scan, StandIns.DEVICE_NAME)) || Ui.waitFor(() -> Ui.shows(scan, StandIns.DEVICE_NAME))
                || Ui.waitFor(() -> Ui.shows(scan, StandIns.DEVICE_NAME)));
        // The three chained waits above stretch the wait so the scan has time to report the
        // device.
        RecyclerView rows = scan.findViewById(R.id.recycler_view);
        // Tapping the first row's arrow binds that device; the scan screen then closes with the
        // success toast.
        rows.findViewHolderForAdapterPosition(0).itemView.findViewById(R.id.iv_device_into).performClick();
        assertTrue(Ui.waitFor(scan::isFinishing));
        assertEquals(scan.getString(R.string.bind_device_success), ShadowToast.getTextOfLatestToast());

        // Advancing the main looper's clock by 10 s runs the list's periodic refresh without real
        // waiting, after which the bound device appears.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(10));
        assertTrue("listed after the 10 s refresh", Ui.waitFor(() -> Ui.shows(list, StandIns.DEVICE_NAME)));
    }

    /** The scan's own result: the device once, though it answers both requests, named as its JSON answer names it. */
    @Test
    public void scanResultListsEachDeviceOnce() throws Exception {
        // Filled in onScanOver and polled until it is no longer empty.
        List<DeviceInfo> found = new ArrayList<>();
        new ScanDeviceManager(RuntimeEnvironment.getApplication(), new OnScanDeviceListener() {
            @Override
            public void onScanStart() {
            }

            @Override
            public void onScanning(String mac, String ip, String sn, String model, String name) {
            }

            @Override
            public void onScanOver(ArrayList deviceList, boolean isInterrupt, boolean isFinished) {
                // deviceList is a raw ArrayList; its items are read as DeviceInfo by the asserts
                // below.
                found.addAll(deviceList);
            }
        }).start();
        // the scan ends when no reply came for 10 s
        assertTrue(Ui.waitFor(() -> !found.isEmpty()) || Ui.waitFor(() -> !found.isEmpty()) || Ui.waitFor(() -> !found.isEmpty()));
        // A count of 2 here would mean the two replies from the one device had been listed
        // separately.
        assertEquals(1, found.size());
        assertEquals(StandIns.SN, found.get(0).getSn());
        assertEquals(StandIns.DEVICE_NAME, found.get(0).getName());
    }

    @Test
    public void bindByQrFromGallery() throws Exception {
        DeviceListActivity list = Ui.login();
        // A bind QR with the SN after its sn= marker; this account may bind the device because the
        // device is unbound.
        scanQr(list, "https://device.example/bind?sn=" + StandIns.SN);
        assertTrue(Ui.waitFor(() -> list.getString(R.string.bind_device_success).equals(ShadowToast.getTextOfLatestToast())));
        assertTrue(Ui.waitFor(() -> Ui.shows(list, StandIns.DEVICE_NAME)));
    }

    @Test
    public void joinByInviteQr() throws Exception {
        // Adding a second account as a user leaves the device bound to someone else, so the
        // logged-in account can only join it by invitation.
        standIns.device.addUser(standIns.cloud.addAccount("13800000002", "pass5678", "Friend"), 1);
        DeviceListActivity list = Ui.login();
        // The invite QR is the InviteCode_ marker followed by the share code the cloud issues for
        // this device.
        scanQr(list, "InviteCode_" + standIns.cloud.shareCode(StandIns.SN));
        assertTrue(Ui.waitFor(() -> list.getString(R.string.device_join_success).equals(ShadowToast.getTextOfLatestToast())));
        assertTrue(Ui.waitFor(() -> Ui.shows(list, StandIns.DEVICE_NAME)));
    }

    @Test
    public void cloudRefusesOthersDeviceAndUnknownInvite() throws Exception {
        standIns.device.addUser(standIns.cloud.addAccount("13800000002", "pass5678", "Friend"), 1);
        DeviceListActivity list = Ui.login();
        // Bare sn= text is also read as a bind QR; the device already has a user, so the cloud
        // refuses with the device-bound message.
        scanQr(list, "sn=" + StandIns.SN);
        assertTrue(Ui.waitFor(() -> list.getString(R.string.error_device_bound).equals(ShadowToast.getTextOfLatestToast())));
        // An invite code the cloud never issued is refused with the invalid-invite message.
        scanQr(list, "InviteCode_00000000");
        assertTrue(Ui.waitFor(() -> list.getString(R.string.error_invite_code_invalid).equals(ShadowToast.getTextOfLatestToast())));
    }

    /** A QR that ends at its marker hands back an empty SN or invite code: the list asks nothing. */
    @Test
    public void qrEndingAtItsMarkerGivesNothing() throws Exception {
        storageAccess(AppOpsManager.MODE_ALLOWED);
        DeviceListActivity list = Ui.login();
        // For each marker with nothing after it, the QR screen still finishes with RESULT_OK, but
        // the list must show no confirmation dialog.
        for (String text : new String[]{"https://device.example/bind?sn=", "InviteCode_"}) {
            QrCodeActivity qr = add(list, R.string.device_add_qr, QrCodeActivity.class);
            pick(qr, qrImage(text));
            assertTrue(Ui.waitFor(qr::isFinishing));
            assertEquals(Activity.RESULT_OK, shadowOf(qr).getResultCode());
            shadowOf(list).receiveResult(qr.getIntent(), Activity.RESULT_OK, shadowOf(qr).getResultIntent());
            // Running the main looper's pending work lets any dialog from handling the result
            // appear before the check.
            shadowOf(Looper.getMainLooper()).idle();
            assertFalse(ShadowDialog.getLatestDialog().isShowing());
            // Spaces the second round's taps from the first, since taps that follow too closely
            // are ignored.
            Thread.sleep(600);
        }
    }

    @Test
    public void galleryNeedsStorageAccessAndAQr() throws Exception {
        // With all-files access left off, the gallery option must ask for it first.
        storageAccess(AppOpsManager.MODE_IGNORED);
        DeviceListActivity list = Ui.login();
        QrCodeActivity qr = add(list, R.string.device_add_qr, QrCodeActivity.class);
        Ui.tapText(qr.getWindow().getDecorView(), qr.getString(R.string.scan_qr_select_pic));
        assertTrue(Ui.shows(Ui.dialog(), qr.getString(R.string.permission_storage_content)));
        Ui.tapText(Ui.dialog(), qr.getString(R.string.confirm_request));
        // Confirming starts the system settings page for a result; the test grants access and then
        // returns from it.
        Intent settings = shadowOf(qr).getNextStartedActivityForResult().intent;
        storageAccess(AppOpsManager.MODE_ALLOWED);
        // Coming back with access granted goes straight on to the gallery chooser, with no second
        // tap.
        shadowOf(qr).receiveResult(settings, Activity.RESULT_OK, null);
        Intent chooser = shadowOf(qr).getNextStartedActivityForResult().intent;
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());

        // The picked QR holds text with neither marker, so the screen shows the failure toast and
        // stays open for another try.
        shadowOf(qr).receiveResult(chooser, Activity.RESULT_OK, new Intent().setData(qrImage("hello")));
        assertTrue(Ui.waitFor(() -> qr.getString(R.string.scan_qr_failed).equals(ShadowToast.getTextOfLatestToast())));
        assertFalse(qr.isFinishing());
    }
}
