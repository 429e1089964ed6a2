/*
 * Sends the bridge's URLs to the BridgeWebView instead of loading them, and injects the bridge
 * script once a page finishes.
 */
package com.selbevia.midunovel.nativead.jsbridge;

import android.webkit.WebView;
import android.webkit.WebViewClient;

/**
 * Takes the bridge's yy:// messages off the page's navigation and injects the bridge script into
 * each page that has loaded.
 */
public class BridgeWebViewClient extends WebViewClient {
    private final BridgeWebView webView;

    public BridgeWebViewClient(BridgeWebView webView) {
        this.webView = webView;
    }

    @Override
    public boolean shouldOverrideUrlLoading(WebView view, String url) {
        // The return-data prefix is tested first, so a URL matching both prefixes goes to
        // handlerReturnData. Returning true keeps the WebView from navigating to it.
        if (url.startsWith(BridgeWebView.RETURN_DATA)) {
            webView.handlerReturnData(url);
            return true;
        }
        if (url.startsWith(BridgeWebView.SCHEME)) {
            webView.flushMessageQueue();
            return true;
        }
        return super.shouldOverrideUrlLoading(view, url);
    }

    @Override
    public void onPageFinished(WebView view, String url) {
        super.onPageFinished(view, url);
        webView.injectScript();
    }
}
