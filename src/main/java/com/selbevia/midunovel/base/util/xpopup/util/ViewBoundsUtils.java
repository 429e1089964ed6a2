/*
 * Tests whether a screen point lies in a rectangle.
 */
package com.selbevia.midunovel.base.util.xpopup.util;

import android.graphics.Rect;

public class ViewBoundsUtils {

    /**
     * Whether a point on the screen (a touch's raw x and y) lies in a view's rectangle on the screen.
     */
    public static boolean contains(float rawX, float rawY, Rect rect) {
        // Left and top edges count as inside, right and bottom do not: for left 0 and right 100,
        // an x of 100 is outside.
        return rawX >= rect.left && rawX < rect.right && rawY >= rect.top && rawY < rect.bottom;
    }
}
