/*
 * Reads bar sizes from the system's own android dimens and compares display sizes, with the window
 * service taken from FoxBaseUtils.getApp.
 */
package com.selbevia.midunovel.base.util;

import android.app.Activity;
import android.content.Context;
import android.content.res.Resources;
import android.graphics.Point;
import android.view.Display;
import android.view.View;
import android.view.WindowManager;

/**
 * The status bar and the navigation bar.
 */
public final class FoxBaseBarUtils {

    public static int getStatusBarHeight() {
        return getDimension("status_bar_height");
    }

    public static int getNavBarHeight() {
        return getDimension("navigation_bar_height");
    }

    /**
     * Whether the screen keeps room for a navigation bar: its real size is larger than the size
     * apps get.
     */
    public static boolean isSupportNavBar() {
        Display display = ((WindowManager) FoxBaseUtils.getApp().getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
        Point size = new Point();
        Point realSize = new Point();
        display.getSize(size);
        display.getRealSize(realSize);
        // For example, a real size of 1080x2340 against an app size of 1080x2214 leaves 126 px for
        // the bar and gives true; either axis counts, which covers a bar at the side.
        return realSize.y != size.y || realSize.x != size.x;
    }

    /**
     * Whether the Activity's window shows its navigation bar now.
     */
    public static boolean isNavBarVisible(Activity activity) {
        View decorView = activity.getWindow().getDecorView();
        View navigationBar = decorView.findViewById(android.R.id.navigationBarBackground);
        // A missing background view and the hide-navigation flag both count as hidden.
        return navigationBar != null && navigationBar.getVisibility() == View.VISIBLE
                && (decorView.getSystemUiVisibility() & View.SYSTEM_UI_FLAG_HIDE_NAVIGATION) == 0;
    }

    private static int getDimension(String name) {
        Resources resources = Resources.getSystem();
        int id = resources.getIdentifier(name, "dimen", "android");
        // getIdentifier gives 0 for an unknown name, so the height comes back as 0 and no
        // exception is thrown.
        return id > 0 ? resources.getDimensionPixelSize(id) : 0;
    }
}
