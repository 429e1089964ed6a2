/*
 * Throttles taps with one static timestamp that every caller shares.
 */
package com.selbevia.midunovel.base.util;

public final class FoxBaseClickUtils {
    private static final long INTERVAL = 500;
    private static long lastClickTime;

    /**
     * True when called again within half a second of the last click that counted.
     */
    public static synchronized boolean isFastClick() {
        long now = System.currentTimeMillis();
        if (now - lastClickTime < INTERVAL) {
            return true;
        }
        // Only a click that counts moves the timer, so taps at 0, 300 and 600 ms give false, true,
        // false.
        lastClickTime = now;
        return false;
    }
}
