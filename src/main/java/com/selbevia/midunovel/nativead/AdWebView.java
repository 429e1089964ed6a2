/*
 * Configures a bridge WebView for ad pages. Every download it meets, from the page's download
 * listener or from AdWebViewClient, goes through download(). That method records the URL and
 * starts the install when the context is an Activity. The position is fixed at construction; the
 * client and callbacks read it to tell pages apart.
 */
package com.selbevia.midunovel.nativead;

import android.app.Activity;
import android.content.Context;
import android.graphics.Color;
import android.os.Build;
import android.webkit.DownloadListener;
import android.webkit.WebSettings;

import com.selbevia.midunovel.nativead.jsbridge.BridgeWebView;
import com.selbevia.midunovel.nativead.listener.TmDownloadListener;
import com.selbevia.midunovel.nativead.listener.TmWebviewListener;
import com.selbevia.midunovel.nativead.util.TuiaUtil;

/**
 * The ad's page: a bridge WebView that knows its place (Ad.DIALOG_AD_TYPE_ACTIVITY 100, _REWARD
 * 200, 300 for the page embedded in the host's frame) and hands the APKs it is given to download.
 */
public class AdWebView extends BridgeWebView {
    /**
     * Fixed for the view's life; the one-argument constructor sets it to 0.
     */
    private final int mPosition;
    private String mDownloadUrl;
    private TmDownloadListener mTmDownloadListener;
    private TmWebviewListener mTmWebviewListener;

    public AdWebView(Context context) {
        this(context, 0);
    }

    public AdWebView(Context context, int position) {
        super(context);
        mPosition = position;
        // Transparent, so the host layout shows through wherever the page draws nothing.
        setBackgroundColor(Color.TRANSPARENT);
        WebSettings webSettings = getSettings();
        webSettings.setDomStorageEnabled(true);
        webSettings.setDatabaseEnabled(true);
        webSettings.setSupportZoom(false);
        // Every load goes to the network and never uses the HTTP cache.
        webSettings.setCacheMode(WebSettings.LOAD_NO_CACHE);
        webSettings.setMediaPlaybackRequiresUserGesture(true);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            // The mode can only be set from Lollipop on, so the call is guarded by the SDK check.
            webSettings.setMixedContentMode(WebSettings.MIXED_CONTENT_COMPATIBILITY_MODE);
        }
        setDownloadListener(new DownloadListener() {
            @Override
            public void onDownloadStart(String url, String userAgent, String contentDisposition, String mimeType, long contentLength) {
                download(url);
            }
        });
    }

    int getPosition() {
        return mPosition;
    }

    /**
     * The last APK this page asked for.
     */
    public String getmDownloadUrl() {
        return mDownloadUrl;
    }

    public void setTmDownloadListener(TmDownloadListener tmDownloadListener) {
        mTmDownloadListener = tmDownloadListener;
    }

    public void setTmWebviewListener(TmWebviewListener tmWebviewListener) {
        mTmWebviewListener = tmWebviewListener;
    }

    /**
     * One step back in the page; the layer holding it is told first.
     */
    public void back() {
        // The listener hears every Back, even when there is no history left to go back to.
        if (mTmWebviewListener != null) {
            mTmWebviewListener.keyback();
        }
        if (canGoBack()) {
            goBack();
        }
    }

    void download(String url) {
        // Recorded even when no install can start, so getmDownloadUrl always reflects the latest
        // request.
        mDownloadUrl = url;
        if (getContext() instanceof Activity) {
            // Without an Activity context, nothing is started here.
            TuiaUtil.downloadAndInstall((Activity) getContext(), url, mTmDownloadListener);
        }
    }
}
