// Stand-in for XXPermissions (com.hjq.permissions): hands checks and requests on to Android's own runtime
// permission prompt and to the settings pages of all-files access, overlays and notifications.
package com.hjq.permissions;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Environment;
import android.provider.Settings;

import androidx.activity.ComponentActivity;
import androidx.activity.result.ActivityResultLauncher;
import androidx.activity.result.ActivityResultRegistry;
import androidx.activity.result.contract.ActivityResultContracts;
import androidx.core.app.ActivityCompat;
import androidx.core.app.NotificationManagerCompat;
import androidx.core.content.ContextCompat;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public final class XXPermissions {
    private final ComponentActivity activity;
    private final List<String> permissions = new ArrayList<>();
    private ActivityResultLauncher<?> launcher;

    private XXPermissions(ComponentActivity activity) {
        this.activity = activity;
    }

    public static XXPermissions with(ComponentActivity activity) {
        return new XXPermissions(activity);
    }

    public XXPermissions permission(String... names) {
        permissions.addAll(Arrays.asList(names));
        return this;
    }

    public static boolean isGranted(Context context, String... names) {
        for (String name : names) {
            if (!granted(context, name)) {
                return false;
            }
        }
        return true;
    }

    /** Opens the settings page of the one special permission given, else the app's details page. */
    public static void startPermissionActivity(Activity activity, String... names) {
        Intent intent = names.length == 1 ? settingsIntent(activity, names[0]) : null;
        if (intent == null) {
            intent = new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS,
                    Uri.fromParts("package", activity.getPackageName(), null));
        }
        activity.startActivity(intent);
    }

    /**
     * Asks for the missing runtime permissions with the system prompt, or, when only special ones are
     * missing, opens the first one's settings page; the callback gets the state found afterwards.
     */
    public void request(OnPermissionCallback callback) {
        List<String> runtime = new ArrayList<>();
        String special = null;
        for (String name : permissions) {
            if (granted(activity, name)) {
                continue;
            }
            if (settingsIntent(activity, name) == null) {
                runtime.add(name);
            } else if (special == null) {
                special = name;
            }
        }
        if (runtime.isEmpty() && special == null) {
            report(callback);
            return;
        }
        ActivityResultRegistry registry = activity.getActivityResultRegistry();
        String key = "XXPermissions#" + System.identityHashCode(this);
        // While any runtime permission is missing, only those are asked for, and special ones wait
        // for a later request; XXPermissions itself asks for every missing permission in one
        // request.
        if (!runtime.isEmpty()) {
            ActivityResultLauncher<String[]> prompt = registry.register(key,
                    new ActivityResultContracts.RequestMultiplePermissions(), result -> report(callback));
            launcher = prompt;
            prompt.launch(runtime.toArray(new String[0]));
        } else {
            // Only the first missing special permission's page opens; XXPermissions works through
            // all of them.
            ActivityResultLauncher<Intent> page = registry.register(key,
                    new ActivityResultContracts.StartActivityForResult(), result -> report(callback));
            launcher = page;
            page.launch(settingsIntent(activity, special));
        }
    }

    private void report(OnPermissionCallback callback) {
        if (launcher != null) {
            launcher.unregister();
        }
        List<String> granted = new ArrayList<>();
        List<String> denied = new ArrayList<>();
        boolean never = false;
        for (String name : permissions) {
            if (granted(activity, name)) {
                granted.add(name);
            } else {
                denied.add(name);
                never |= !ActivityCompat.shouldShowRequestPermissionRationale(activity, name);
            }
        }
        if (!granted.isEmpty()) {
            callback.onGranted(granted, denied.isEmpty());
        }
        if (!denied.isEmpty()) {
            callback.onDenied(denied, never);
        }
    }

    private static boolean granted(Context context, String name) {
        switch (name) {
            case Permission.MANAGE_EXTERNAL_STORAGE:
                return Environment.isExternalStorageManager();
            case Permission.SYSTEM_ALERT_WINDOW:
                return Settings.canDrawOverlays(context);
            case Permission.NOTIFICATION_SERVICE:
                return NotificationManagerCompat.from(context).areNotificationsEnabled();
            default:
                return ContextCompat.checkSelfPermission(context, name) == PackageManager.PERMISSION_GRANTED;
        }
    }

    /** The settings page that grants a special permission, or null for a runtime one. */
    private static Intent settingsIntent(Context context, String name) {
        Uri pkg = Uri.parse("package:" + context.getPackageName());
        switch (name) {
            case Permission.MANAGE_EXTERNAL_STORAGE:
                return new Intent(Settings.ACTION_MANAGE_APP_ALL_FILES_ACCESS_PERMISSION, pkg);
            case Permission.SYSTEM_ALERT_WINDOW:
                return new Intent(Settings.ACTION_MANAGE_OVERLAY_PERMISSION, pkg);
            case Permission.NOTIFICATION_SERVICE:
                return new Intent(Settings.ACTION_APP_NOTIFICATION_SETTINGS)
                        .putExtra(Settings.EXTRA_APP_PACKAGE, context.getPackageName());
            default:
                return null;
        }
    }
}
