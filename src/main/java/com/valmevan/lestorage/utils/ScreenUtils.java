/*
 * Small display helpers. The dp conversion and screen width come from the system display metrics
 * rather than an activity's, while the status-bar height is looked up by its platform dimen name.
 */
package com.valmevan.lestorage.utils;

import android.app.Activity;
import android.content.Context;
import android.content.res.Resources;
import android.view.Window;

public class ScreenUtils {

    public static int dpToPx(float dp) {
        // For example, 16 dp at density 2.75 is 44.0, which rounds to 44 px.
        return Math.round(dp * Resources.getSystem().getDisplayMetrics().density);
    }

    public static int getScreenWidth() {
        return Resources.getSystem().getDisplayMetrics().widthPixels;
    }

    public static int getStatusBarHeight(Context context) {
        Resources res = context.getResources();
        int id = res.getIdentifier("status_bar_height", "dimen", "android");
        // The identifier is 0 when the platform has no such dimen, and then the height reported is
        // 0.
        return id > 0 ? res.getDimensionPixelSize(id) : 0;
    }

    public static Window getWindow(Activity activity) {
        return activity.getWindow();
    }
}
