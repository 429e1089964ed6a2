/*
 * WebView subclass whose only change is that setOverScrollMode failures are logged and swallowed
 * instead of thrown.
 */
package com.selbevia.midunovel.view.video.utils;

import android.content.Context;
import android.util.AttributeSet;
import android.webkit.WebView;

import com.selbevia.midunovel.view.tools.FoxLogger;

public class FoxSdkWebView extends WebView {
    public FoxSdkWebView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public FoxSdkWebView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    public FoxSdkWebView(Context context) {
        super(context);
    }

    @Override
    public void setOverScrollMode(int mode) {
        // Any Exception here is caught and only a fixed message is logged, so the requested mode
        // may silently not apply.
        try {
            super.setOverScrollMode(mode);
        } catch (Exception e) {
            FoxLogger.jLog().i("setOverScrollModeError");
        }
    }
}
