/*
 * Converts dp to whole pixels, rounding: 38 dp at density 2.625 gives 100.
 */
package com.alvoza.midialog;

import android.content.Context;

public class Utils {

    public static int dip2Px(Context context, float dp) {
        return (int) (dp * context.getResources().getDisplayMetrics().density + 0.5f);
    }
}
