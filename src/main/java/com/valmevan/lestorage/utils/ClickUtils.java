/*
 * Debounces clicks app-wide with one shared timestamp: a click counts only if at least 500 ms have
 * passed since the previous call, and every call, accepted or not, resets that timestamp.
 */
package com.valmevan.lestorage.utils;

public class ClickUtils {
    private static final int MIN_CLICK_DELAY_TIME = 500;
    private static long lastClickTime;

    public static boolean isNormalClick() {
        boolean flag = false;
        long curClickTime = System.currentTimeMillis();
        if ((curClickTime - lastClickTime) >= MIN_CLICK_DELAY_TIME) {
            flag = true;
        }
        lastClickTime = curClickTime;
        return flag;
    }

}
