/*
 * Host callback for closing by position and for page-finished notifications that carry a progress
 * value.
 */
package com.selbevia.midunovel.nativead.jsbridgeimpl.interfaces;

import android.webkit.WebView;

public interface WebViewCallBack {
    void close(int position);

    void onPageFinished(WebView view, int progress);
}
