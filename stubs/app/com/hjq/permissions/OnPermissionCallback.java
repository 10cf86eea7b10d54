// Stand-in for OnPermissionCallback of the XXPermissions library (com.hjq.permissions).
package com.hjq.permissions;

import androidx.annotation.NonNull;

import java.util.List;

public interface OnPermissionCallback {

    /** The permissions granted; allGranted is true when every requested one was. */
    void onGranted(@NonNull List<String> permissions, boolean allGranted);

    /** The permissions refused; never is true when the system will not prompt again. */
    default void onDenied(@NonNull List<String> permissions, boolean never) {
    }
}
