/*
 * Connects an AdWebView's bridge and navigation to the two callbacks. Each bridge call is parsed
 * into a JSONObject and dispatched together with the view's position. Each URL the page navigates
 * to is sorted into bridge traffic, APK downloads, pages loaded in place, or intents. After every
 * finished page the client may clear the history. It then tells the H5 callback when no landing
 * page is open and reports the page to the WebView callback.
 */
package com.selbevia.midunovel.nativead;

import android.content.Intent;
import android.net.Uri;
import android.webkit.WebView;

import com.selbevia.midunovel.nativead.jsbridge.BridgeHandler;
import com.selbevia.midunovel.nativead.jsbridge.BridgeWebViewClient;
import com.selbevia.midunovel.nativead.jsbridge.CallBackFunction;
import com.selbevia.midunovel.nativead.jsbridgeimpl.interfaces.H5CallBack;
import com.selbevia.midunovel.nativead.jsbridgeimpl.interfaces.WebViewCallBack;
import com.selbevia.midunovel.nativead.util.HttpUrlUtil;

import org.json.JSONObject;

/**
 * The client of an ad page: it registers the page's bridge calls (the H5CallBack methods by name,
 * and "close"), hands them to the callbacks with the page's position, reports each finished page,
 * downloads the APK links (…?url=….apk) and opens the links of other schemes in their apps.
 */
public class AdWebViewClient extends BridgeWebViewClient {
    /**
     * Names the page may call. Any name here without its own case in registerH5Handler's switch
     * ends up in changeActivity, the switch's default.
     */
    private static final String[] H5_HANDLERS = {"modalClose", "modalShow", "initRewardWebView", "btnClick",
            "imgClick", "hasNoTimes", "userStartBtn", "jump2Land", "myPrize", "changeActivity"};

    private final AdWebView mAdWebView;
    private final WebViewCallBack mWebViewCallBack;
    private final H5CallBack mH5CallBack;
    private boolean isNeedClearHistory;

    /**
     * The Ad hears from its page through the two callbacks, which it made for itself.
     */
    public AdWebViewClient(Ad ad, AdWebView adWebView, WebViewCallBack webViewCallBack, H5CallBack h5CallBack) {
        this(adWebView, webViewCallBack, h5CallBack);
    }

    public AdWebViewClient(AdWebView adWebView, WebViewCallBack webViewCallBack, H5CallBack h5CallBack) {
        super(adWebView);
        mAdWebView = adWebView;
        mWebViewCallBack = webViewCallBack;
        mH5CallBack = h5CallBack;
        for (String name : H5_HANDLERS) {
            registerH5Handler(name);
        }
        // The page's data is ignored, and no answer is sent back, whatever the page asked for.
        adWebView.registerHandler("close", new BridgeHandler() {
            @Override
            public void handler(String data, CallBackFunction function) {
                mWebViewCallBack.close(mAdWebView.getPosition());
            }
        });
    }

    /**
     * The page's history is cleared once the next page has loaded, so that Back does not return
     * to the ad shown before.
     */
    public void setNeedClearHistory(boolean needClearHistory) {
        isNeedClearHistory = needClearHistory;
    }

    private void registerH5Handler(final String name) {
        mAdWebView.registerHandler(name, new BridgeHandler() {
            @Override
            public void handler(String data, CallBackFunction function) {
                JSONObject params;
                try {
                    // Null or malformed data falls back to an empty object, so the callbacks'
                    // optString lookups return an empty string instead of failing.
                    params = new JSONObject(data);
                } catch (Exception e) {
                    params = new JSONObject();
                }
                // Read on each call, from the view this client was built for.
                int position = mAdWebView.getPosition();
                switch (name) {
                    case "modalClose":
                        mH5CallBack.modalClose(position, params);
                        break;
                    case "modalShow":
                        mH5CallBack.modalShow(position, params);
                        break;
                    case "initRewardWebView":
                        mH5CallBack.initRewardWebView(position, params);
                        break;
                    case "btnClick":
                        mH5CallBack.btnClick(position, params);
                        break;
                    case "imgClick":
                        mH5CallBack.imgClick(position, params);
                        break;
                    case "hasNoTimes":
                        mH5CallBack.hasNoTimes(position, params);
                        break;
                    case "userStartBtn":
                        mH5CallBack.userStartBtn(position, params);
                        break;
                    case "jump2Land":
                        mH5CallBack.jump2Land(position, params);
                        break;
                    case "myPrize":
                        mH5CallBack.myPrize(position, params);
                        break;
                    default:
                        mH5CallBack.changeActivity(position, params);
                        break;
                }
            }
        });
    }

    @Override
    public boolean shouldOverrideUrlLoading(WebView view, String url) {
        // This check must come first, so bridge signals are never mistaken for links or opened as
        // intents.
        if (url.startsWith("yy://")) {
            return super.shouldOverrideUrlLoading(view, url);
        }
        // The link is replaced by the APK URL taken from it, and the view does not navigate.
        if (HttpUrlUtil.checkURLIsDownload(url)) {
            mAdWebView.download(HttpUrlUtil.getApkUrl(url));
            return true;
        }
        // Returning false lets the WebView load the page itself.
        if (url.startsWith(AdConstants.KEY_URL_HTTP)) {
            return false;
        }
        try {
            // Other schemes open in whatever app handles them; NEW_TASK is needed when the view's
            // context is not an Activity.
            view.getContext().startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(url)).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK));
        } catch (Exception e) {
            e.printStackTrace();
        }
        return true;
    }

    @Override
    public void onPageFinished(WebView view, String url) {
        // The superclass runs first, so its page-load handling is done before the history check.
        super.onPageFinished(view, url);
        // Cleared once, after the page has loaded, so the current page stays and only the earlier
        // entries go.
        if (isNeedClearHistory) {
            isNeedClearHistory = false;
            view.clearHistory();
        }
        // The first page of the history is the activity itself, not a landing page.
        if (!view.canGoBack()) {
            mH5CallBack.setLandPageShow(false);
        }
        // Reported on every finished page, with the load progress at that moment.
        mWebViewCallBack.onPageFinished(view, view.getProgress());
    }
}
