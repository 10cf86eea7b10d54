/*
 * Maps each alignment choice to Android gravity flags used by the dialog views.
 */
package com.alvoza.midialog;

import android.view.Gravity;

/**
 * Horizontal alignment of a part of a LenovoDialog.
 */
public enum DialogGravity {
    LEFT,
    CENTER,
    RIGHT;

    /**
     * START and END mirror in right-to-left layouts; CENTER centres both axes.
     */
    int getGravityInt() {
        switch (this) {
            case LEFT:
                return Gravity.START | Gravity.CENTER_VERTICAL;
            case RIGHT:
                return Gravity.END | Gravity.CENTER_VERTICAL;
            default:
                return Gravity.CENTER;
        }
    }
}
