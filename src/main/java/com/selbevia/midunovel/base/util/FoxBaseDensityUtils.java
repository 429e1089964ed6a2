/*
 * Converts dp lengths to pixels by the context's display density, and converts a percentage of a
 * view's laid-out width or height to pixels.
 */
package com.selbevia.midunovel.base.util;

import android.content.Context;
import android.view.View;

/**
 * Screen density conversions.
 */
public final class FoxBaseDensityUtils {

    public static int dp2px(Context context, float dp) {
        // Adding 0.5 before the cast rounds positive lengths to the nearest pixel: 10 dp at
        // density 2.75 is 27.5 + 0.5, so 28 px.
        return (int) (dp * context.getResources().getDisplayMetrics().density + 0.5f);
    }

    /**
     * A percentage of a view's width (or, with isHeight, its height), in pixels: the place of an
     * area a page reports in percent of the frame it lies over.
     */
    public static float percentage2dp(View root, int percent, boolean isHeight) {
        // The size is 0 until the view is laid out; a width of 1080 at 25 percent gives 270.0.
        return (isHeight ? root.getHeight() : root.getWidth()) * percent / 100f;
    }
}
