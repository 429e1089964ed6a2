/*
 * Shows short toasts with the app context on the main thread.
 */
package com.selbevia.midunovel.base.util;

import android.os.Handler;
import android.os.Looper;
import android.widget.Toast;

public final class FoxBaseToastUtils {

    /**
     * A short toast, shown from the main thread whatever thread calls.
     */
    public static void showShort(final CharSequence text) {
        // The toast is posted even when the caller is already on the main thread, so it appears
        // after the current message finishes, never during the call.
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                Toast.makeText(FoxBaseUtils.getApp(), text, Toast.LENGTH_SHORT).show();
            }
        });
    }
}
