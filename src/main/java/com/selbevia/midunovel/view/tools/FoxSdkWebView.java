/*
 * Extends the bridge web view without changing how it is constructed. It alters only overscroll
 * handling, so that a failing superclass call is logged instead of being thrown.
 */
package com.selbevia.midunovel.view.tools;

import android.content.Context;
import android.util.AttributeSet;

import com.selbevia.midunovel.nativead.jsbridge.BridgeWebView;

public class FoxSdkWebView extends BridgeWebView {
    public FoxSdkWebView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public FoxSdkWebView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    public FoxSdkWebView(Context context) {
        super(context);
    }

    @Override
    public void setOverScrollMode(int mode) {
        try {
            super.setOverScrollMode(mode);
        } catch (Exception e) {
            // The exception and its details are discarded. Only a fixed message is logged, and the
            // caller is not told that the call failed.
            SdkLogger.getInstance().info("setOverScrollModeError");
        }
    }
}
