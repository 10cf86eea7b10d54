package com.valmevan.lestorage.widget.toast;

import android.content.Context;
import android.content.ContextWrapper;
import android.widget.Toast;

/**
 * The context a ToastCompat hands to the view of the toast it wraps.
 */
public final class ToastContext extends ContextWrapper {

    public ToastContext(Context base, Toast toast) {
        super(base);
    }
}
