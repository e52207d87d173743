/*
 * Flags a call made within 500 ms of the previous call, using one static timestamp shared by every
 * caller.
 */
package com.milavia.sdk.util;

public class GBNoDoubleClickUtils {
    private static long lastClickTime;

    private static final int SPACE_TIME = 500;

    public static void initLastClickTime() {
        lastClickTime = 0;
    }

    public static synchronized boolean isDoubleClick() {
        long currentTime = System.currentTimeMillis();
        boolean isDoubleClick = false;
        if (currentTime - lastClickTime <= SPACE_TIME) {
            isDoubleClick = true;
        }
        // Set on every call, so after the first tap, taps 400 ms apart all return true.
        lastClickTime = currentTime;
        return isDoubleClick;
    }
}
