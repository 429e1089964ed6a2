package com.selbevia.midunovel.base.util;

import android.content.Context;

/**
 * Screen density conversions.
 */
public final class FoxBaseDensityUtils {

    public static int dp2px(Context context, float dp) {
        return (int) (dp * context.getResources().getDisplayMetrics().density + 0.5f);
    }
}
