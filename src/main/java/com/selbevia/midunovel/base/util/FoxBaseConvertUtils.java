/*
 * Turns a pixel length into dp by dividing by the app's display density and rounding half up, so
 * 100 px at density 3 gives 33.
 */
package com.selbevia.midunovel.base.util;

/**
 * Unit conversions.
 */
public final class FoxBaseConvertUtils {

    public static int px2dp(float pxValue) {
        float scale = FoxBaseUtils.getApp().getResources().getDisplayMetrics().density;
        return (int) (pxValue / scale + 0.5f);
    }
}
