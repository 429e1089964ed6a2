package com.selbevia.midunovel.base.util;

import android.os.SystemClock;

/**
 * Guards against double taps.
 */
public final class FoxBaseClickUtils {
    private static final long MIN_CLICK_INTERVAL = 500;
    private static long lastClickTime = -MIN_CLICK_INTERVAL;

    /**
     * True when called again within 500 ms of the last click that was let through.
     */
    public static boolean isFastClick() {
        long now = SystemClock.elapsedRealtime();
        if (now - lastClickTime < MIN_CLICK_INTERVAL) {
            return true;
        }
        lastClickTime = now;
        return false;
    }
}
