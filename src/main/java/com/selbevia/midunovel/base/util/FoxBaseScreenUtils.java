/*
 * Reads the display's real size, system bars included, and reads the orientation from the app's
 * resources.
 */
package com.selbevia.midunovel.base.util;

import android.content.Context;
import android.content.res.Configuration;
import android.graphics.Point;
import android.view.WindowManager;

/**
 * The screen's full size in pixels and its orientation.
 */
public final class FoxBaseScreenUtils {

    public static int getScreenWidth() {
        // Each call asks the display again, so the width and height swap when the device rotates.
        return getRealSize().x;
    }

    public static int getScreenHeight() {
        return getRealSize().y;
    }

    public static boolean isPortrait() {
        return FoxBaseUtils.getApp().getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT;
    }

    private static Point getRealSize() {
        Point size = new Point();
        ((WindowManager) FoxBaseUtils.getApp().getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay().getRealSize(size);
        return size;
    }
}
