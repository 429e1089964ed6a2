package com.selbevia.midunovel.base.util;

import android.os.Handler;
import android.os.Looper;
import android.widget.Toast;

/**
 * Toasts, from any thread.
 */
public final class FoxBaseToastUtils {
    private static final Handler MAIN = new Handler(Looper.getMainLooper());

    public static void showShort(final CharSequence text) {
        MAIN.post(new Runnable() {
            @Override
            public void run() {
                Toast.makeText(FoxBaseUtils.getApp(), text, Toast.LENGTH_SHORT).show();
            }
        });
    }
}
