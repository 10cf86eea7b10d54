/*
 * Drives runtime permission prompts for an activity through XXPermissions and LenovoDialog, for
 * storage, camera, Bluetooth, Wi-Fi, notifications and overlay windows. Storage, camera, Bluetooth
 * and Wi-Fi each follow a three-step chain. First an explanation dialog appears whose confirm
 * button starts the system request. Then the request's denial callback checks the library's never
 * flag. Last, a settings dialog appears only when that flag is set, and its positive button opens
 * the app's permission page. Notification and window requests skip both dialogs and override only
 * the grant callback. No state is kept between calls; each callback captures the activity it was
 * given.
 */
package com.valmevan.lestorage.utils;

import androidx.annotation.NonNull;

import com.alvoza.midialog.DialogAction;
import com.alvoza.midialog.DialogGravity;
import com.alvoza.midialog.LenovoDialog;
import com.valmevan.lestorage.R;
import com.valmevan.lestorage.ui.BaseActivity;
import com.hjq.permissions.OnPermissionCallback;
import com.hjq.permissions.Permission;
import com.hjq.permissions.XXPermissions;

import java.util.List;

public class PermissionUtils {
    private static final String TAG = "PermissionUtils";

    /**
     * Within this class it is reached only from the storage request's denial callback after a
     * permanent refusal; unlike the request dialogs it sets no content gravity and does not set
     * the cancel flags.
     */
    public static void showStorageDenyDialog(BaseActivity context) {
        new LenovoDialog.Builder(context)
                .title(R.string.permission_denied)
                .content(R.string.permission_denied_storage)
                .positive(R.string.settings)
                .onPositive(new LenovoDialog.SingleButtonCallback() {
                    @Override
                    public void onClick(@NonNull LenovoDialog dialog,
                                        @NonNull DialogAction which) {
                        // Dismissing first keeps the dialog from still showing when the user comes
                        // back from the settings page.
                        dialog.dismiss();
                        // After a permanent denial the system prompt can no longer be shown, so
                        // the app's permission page, opened here for MANAGE_EXTERNAL_STORAGE, is
                        // the only way left to grant it.
                        XXPermissions.startPermissionActivity(
                                context,
                                new String[]{Permission.MANAGE_EXTERNAL_STORAGE});
                    }
                })
                .negative(R.string.cancel)
                .onNegative(new LenovoDialog.SingleButtonCallback() {
                    @Override
                    public void onClick(@NonNull LenovoDialog dialog,
                                        @NonNull DialogAction which) {
                        dialog.dismiss();
                    }
                })
                .show();
    }

    /**
     * Asks for MANAGE_EXTERNAL_STORAGE alone; the result arrives later in the callback, so this
     * method returns before the user decides.
     */
    public static void requestStoragePermission(final BaseActivity context) {
        XXPermissions.with(context)
                .permission(Permission.MANAGE_EXTERNAL_STORAGE)
                .request(new OnPermissionCallback() {
                    // A grant needs no further step here; since the method returns nothing, a
                    // caller that must react to the grant has to check the permission again
                    // itself.
                    @Override
                    public void onGranted(@NonNull List<String> permissions,
                                          boolean allGranted) {

                    }

                    @Override
                    public void onDenied(@NonNull List<String> permissions, boolean never) {
                        // never is the library's flag for a denial that can no longer be re-asked;
                        // a plain denial shows nothing, so the next call to this method prompts
                        // again.
                        if (never) {
                            showStorageDenyDialog(context);
                        }
                    }
                });
    }

    /**
     * Entry point of the storage chain, explaining the need before the system prompt appears; back
     * press and outside touches are disabled below, so the dialog closes only through one of its
     * two buttons.
     */
    public static void showStoragePermissionRequestDialog(final BaseActivity context) {
        new LenovoDialog.Builder(context)
                .title(R.string.permission_request_title)
                .content(R.string.permission_storage_content)
                .contentGravity(DialogGravity.LEFT)
                .positive(R.string.confirm_request)
                .onPositive(new LenovoDialog.SingleButtonCallback() {
                    @Override
                    public void onClick(@NonNull LenovoDialog dialog,
                                        @NonNull DialogAction which) {
                        // Dismissed before the request so the system prompt is not stacked over
                        // this dialog.
                        dialog.dismiss();
                        requestStoragePermission(context);
                    }
                })
                .negative(R.string.cancel)
                .onNegative(new LenovoDialog.SingleButtonCallback() {
                    @Override
                    public void onClick(@NonNull LenovoDialog dialog,
                                        @NonNull DialogAction which) {
                        // Cancel ends the chain with no request, so no denial dialog can follow.
                        dialog.dismiss();
                    }
                })
                .setCancelable(false)
                .setTouchCancelable(false)
                .show();
    }

    /**
     * Camera counterpart of showStorageDenyDialog, with left-aligned content; its settings page is
     * opened for CAMERA only.
     */
    public static void showCameraDenyDialog(BaseActivity context) {
        new LenovoDialog.Builder(context)
                .title(R.string.permission_denied)
                .content(R.string.permission_denied_camera)
                .contentGravity(DialogGravity.LEFT)
                .positive(R.string.settings)
                .onPositive(new LenovoDialog.SingleButtonCallback() {
                    @Override
                    public void onClick(@NonNull LenovoDialog dialog,
                                        @NonNull DialogAction which) {
                        dialog.dismiss();
                        XXPermissions.startPermissionActivity(
                                context,
                                new String[]{Permission.CAMERA});
                    }
                })
                .negative(R.string.cancel)
                .onNegative(new LenovoDialog.SingleButtonCallback() {
                    @Override
                    public void onClick(@NonNull LenovoDialog dialog,
                                        @NonNull DialogAction which) {
                        dialog.dismiss();
                    }
                })
                .show();
    }

    /**
     * Same flow as requestStoragePermission for CAMERA: a grant does nothing here and only a
     * permanent denial leads on to showCameraDenyDialog.
     */
    public static void requestCameraPermission(final BaseActivity context) {
        XXPermissions.with(context)
                .permission(Permission.CAMERA)
                .request(new OnPermissionCallback() {
                    @Override
                    public void onGranted(@NonNull List<String> permissions,
                                          boolean allGranted) {

                    }

                    @Override
                    public void onDenied(@NonNull List<String> permissions, boolean never) {
                        if (never) {
                            showCameraDenyDialog(context);
                        }
                    }
                });
    }

    /**
     * Starts the camera chain; like the storage request dialog it can only be closed with its
     * buttons, and confirm hands over to requestCameraPermission.
     */
    public static void showCameraPermissionRequestDialog(final BaseActivity context) {

        new LenovoDialog.Builder(context)
                .title(R.string.permission_request_title)
                .content(R.string.permission_camera_content)
                .contentGravity(DialogGravity.LEFT)
                .positive(R.string.confirm_request)
                .onPositive(new LenovoDialog.SingleButtonCallback() {
                    @Override
                    public void onClick(@NonNull LenovoDialog dialog,
                                        @NonNull DialogAction which) {
                        dialog.dismiss();
                        requestCameraPermission(context);
                    }
                })
                .negative(R.string.cancel)
                .onNegative(new LenovoDialog.SingleButtonCallback() {
                    @Override
                    public void onClick(@NonNull LenovoDialog dialog,
                                        @NonNull DialogAction which) {
                        dialog.dismiss();
                    }
                })
                .setCancelable(false)
                .setTouchCancelable(false)
                .show();
    }


    /**
     * Settings dialog for the Bluetooth group; the page is opened for the same four permissions
     * that requestBluetoothPermission asks for, so it covers whichever of them was refused.
     */
    public static void showBlueToothDenyDialog(BaseActivity context) {
        new LenovoDialog.Builder(context)
                .title(R.string.permission_denied)
                .content(R.string.permission_denied_bluetooth)
                .contentGravity(DialogGravity.LEFT)
                .positive(R.string.settings)
                .onPositive(new LenovoDialog.SingleButtonCallback() {
                    @Override
                    public void onClick(@NonNull LenovoDialog dialog,
                                        @NonNull DialogAction which) {
                        dialog.dismiss();
                        XXPermissions.startPermissionActivity(
                                context,
                                new String[]{
                                        Permission.BLUETOOTH_SCAN,
                                        Permission.BLUETOOTH_CONNECT,
                                        Permission.NEARBY_WIFI_DEVICES,
                                        Permission.ACCESS_FINE_LOCATION});

                    }
                })
                .negative(R.string.cancel)
                .onNegative(new LenovoDialog.SingleButtonCallback() {
                    @Override
                    public void onClick(@NonNull LenovoDialog dialog,
                                        @NonNull DialogAction which) {
                        dialog.dismiss();
                    }
                })
                .show();
    }

    public static void requestBluetoothPermission(final BaseActivity context) {
        // All four are asked in one request, including NEARBY_WIFI_DEVICES and
        // ACCESS_FINE_LOCATION; a denial of any of them reaches onDenied, and the never flag then
        // decides whether the settings dialog follows.
        XXPermissions.with(context)
                .permission(Permission.BLUETOOTH_SCAN, Permission.BLUETOOTH_CONNECT, Permission.NEARBY_WIFI_DEVICES,
                        Permission.ACCESS_FINE_LOCATION)
                .request(new OnPermissionCallback() {
                    @Override
                    public void onGranted(@NonNull List<String> permissions,
                                          boolean allGranted) {

                    }

                    @Override
                    public void onDenied(@NonNull List<String> permissions, boolean never) {
                        if (never) {
                            showBlueToothDenyDialog(context);
                        }
                    }
                });
    }

    /**
     * Starts the Bluetooth chain in the same way as the other request dialogs, handing over to
     * requestBluetoothPermission on confirm.
     */
    public static void showBluetoothPermissionRequestDialog(final BaseActivity context) {
        new LenovoDialog.Builder(context)
                .title(R.string.permission_request_title)
                .content(R.string.permission_bluetooth_content)
                .contentGravity(DialogGravity.LEFT)
                .positive(R.string.confirm_request)
                .onPositive(new LenovoDialog.SingleButtonCallback() {
                    @Override
                    public void onClick(@NonNull LenovoDialog dialog,
                                        @NonNull DialogAction which) {
                        dialog.dismiss();
                        requestBluetoothPermission(context);
                    }
                })
                .negative(R.string.cancel)
                .onNegative(new LenovoDialog.SingleButtonCallback() {
                    @Override
                    public void onClick(@NonNull LenovoDialog dialog,
                                        @NonNull DialogAction which) {
                        dialog.dismiss();
                    }
                })
                .setCancelable(false)
                .setTouchCancelable(false)
                .show();
    }

    /**
     * Wi-Fi settings dialog; it opens the page for NEARBY_WIFI_DEVICES only, the one permission
     * that requestWifiPermission asks for.
     */
    public static void showWifiDenyDialog(BaseActivity context) {
        new LenovoDialog.Builder(context)
                .title(R.string.permission_denied)
                .content(R.string.permission_denied_wifi)
                .contentGravity(DialogGravity.LEFT)
                .positive(R.string.settings)
                .onPositive(new LenovoDialog.SingleButtonCallback() {
                    @Override
                    public void onClick(@NonNull LenovoDialog dialog,
                                        @NonNull DialogAction which) {
                        dialog.dismiss();
                        XXPermissions.startPermissionActivity(
                                context,
                                new String[]{Permission.NEARBY_WIFI_DEVICES});

                    }
                })
                .negative(R.string.cancel)
                .onNegative(new LenovoDialog.SingleButtonCallback() {
                    @Override
                    public void onClick(@NonNull LenovoDialog dialog,
                                        @NonNull DialogAction which) {
                        dialog.dismiss();
                    }
                })
                .show();
    }

    /**
     * Requests NEARBY_WIFI_DEVICES on its own; the same permission is also part of the Bluetooth
     * group, so a grant there leaves nothing to prompt for here.
     */
    public static void requestWifiPermission(final BaseActivity context) {
        XXPermissions.with(context)
                .permission(Permission.NEARBY_WIFI_DEVICES)
                .request(new OnPermissionCallback() {
                    @Override
                    public void onGranted(@NonNull List<String> permissions,
                                          boolean allGranted) {

                    }

                    @Override
                    public void onDenied(@NonNull List<String> permissions, boolean never) {
                        if (never) {
                            showWifiDenyDialog(context);
                        }
                    }
                });
    }


    /**
     * Bare request for NOTIFICATION_SERVICE, with no explanation dialog before it and no settings
     * dialog after it.
     */
    public static void requestNotificationPermission(BaseActivity activity){
        XXPermissions.with(activity).
                permission(Permission.NOTIFICATION_SERVICE).
                request(new OnPermissionCallback() {
                    // Only onGranted is overridden, so a denial falls to the interface's default
                    // onDenied rather than to a dialog from this class.
                    @Override
                    public void onGranted(@NonNull List<String> permissions,
                                          boolean allGranted) {

                    }
                });
    }

    /**
     * Requests SYSTEM_ALERT_WINDOW in the same bare form as requestNotificationPermission, with
     * the same single overridden callback.
     */
    public static void requestWindowPermission(BaseActivity activity){
        XXPermissions.with(activity).
                permission(Permission.SYSTEM_ALERT_WINDOW).
                request(new OnPermissionCallback() {
                    @Override
                    public void onGranted(@NonNull List<String> permissions,
                                          boolean allGranted) {

                    }
                });
    }

    /**
     * Starts the Wi-Fi chain: a non-cancelable explanation dialog whose confirm button calls
     * requestWifiPermission and whose cancel closes it without asking.
     */
    public static void showWifiPermissionRequestDialog(final BaseActivity context) {
        new LenovoDialog.Builder(context)
                .title(R.string.permission_request_title)
                .content(R.string.permission_wifi_content)
                .contentGravity(DialogGravity.LEFT)
                .positive(R.string.confirm_request)
                .onPositive(new LenovoDialog.SingleButtonCallback() {
                    @Override
                    public void onClick(@NonNull LenovoDialog dialog,
                                        @NonNull DialogAction which) {
                        dialog.dismiss();
                        requestWifiPermission(context);
                    }
                })
                .negative(R.string.cancel)
                .onNegative(new LenovoDialog.SingleButtonCallback() {
                    @Override
                    public void onClick(@NonNull LenovoDialog dialog,
                                        @NonNull DialogAction which) {
                        dialog.dismiss();
                    }
                })
                .setCancelable(false)
                .setTouchCancelable(false)
                .show();
    }


}
