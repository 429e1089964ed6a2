/*
 * A WebView set up as a transparent overlay page that talks to native code through a JavaScript
 * bridge named TAHandler. Page calls are forwarded to a single OnEventListener, and native code
 * calls back into the page by loading javascript: URLs. The volatile consume flag, written from
 * both sides, decides whether this view handles touches or lets them fall to the views beneath. It
 * starts false, becomes true on webViewClickable or a floating-view click, and turns false again
 * when an entrance area is reported or setConsume(false) is called.
 */
package com.selbevia.midunovel.view;

import android.content.Context;
import android.graphics.Color;
import android.os.Build;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.webkit.JavascriptInterface;
import android.webkit.WebChromeClient;
import android.webkit.WebResourceRequest;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;

public class FloatWebView extends WebView {

    /**
     * Null until set. Every bridge method checks it, so page calls made before then are dropped.
     */
    private OnEventListener onEventListener;

    public FloatWebView(Context context) {
        this(context, null);
    }

    public FloatWebView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public FloatWebView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        // Every constructor ends here, so the settings apply however the view is created.
        initWebView();
    }

    public void setOnEventListener(OnEventListener onEventListener) {
        this.onEventListener = onEventListener;
    }

    // 设置setWebViewClient、WebChromeClient
    private void initWebView() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
        }
        // 设置与Js交互的权限
        getSettings().setJavaScriptEnabled(true);

        // 滚动条覆盖在内容内部
        setScrollBarStyle(View.SCROLLBARS_INSIDE_OVERLAY);
        // The page reaches the bridge through the global object TAHandler. Only methods marked
        // @JavascriptInterface are exposed to it.
        addJavascriptInterface(new TAHandler(), "TAHandler");

        // 设置默认的文本编码名称,以便在解码html的时候使用.
        getSettings().setDefaultTextEncodingName("UTF-8");
        // 缓存模式
        getSettings().setCacheMode(WebSettings.LOAD_NO_CACHE);
        // 设置WebView是否应该缩放其内容。将此设置为false时，WebView不尝试缩放其内容
        getSettings().setBuiltInZoomControls(false);
        // 设置WebView是否支持多个窗口。如果设置为true，则需要实现[ <code> WebChromeClient </code>]
        getSettings().setSupportMultipleWindows(true);
        // 设置可以使用“view port”显示的网页的布局算法
        getSettings().setUseWideViewPort(true);
        // 不加 部分H5不自适应
        getSettings().setLoadWithOverviewMode(true);
        // 是否支持缩放
        getSettings().setSupportZoom(false);
        // 应用程序可使用该方法启用或禁用对使用Safe Browsing功能检测到的恶意网址的加载。
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            getSettings().setSafeBrowsingEnabled(false);
        }
        // 插件 启用或禁用插件
        getSettings().setPluginState(WebSettings.PluginState.ON);
        //DOM StorageAPI
        getSettings().setDomStorageEnabled(true);
        // 文字 大小 WebSettings.TextSize SMALLEST 50 SMALLER 75 NORMAL  100
        // LARGER 150  LARGEST 200
        getSettings().setTextZoom(100);
        // 设置在load的时候是否load Image
        getSettings().setLoadsImagesAutomatically(true);
        // 允许媒体无需用户手势自动播放
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1) {
            getSettings().setMediaPlaybackRequiresUserGesture(false);
        }
        // Both overrides defer to the default, which returns false, so navigations load inside
        // this view.
        setWebViewClient(new WebViewClient() {
            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String url) {

                return super.shouldOverrideUrlLoading(view, url);
            }

            @Override
            public boolean shouldOverrideUrlLoading(WebView view, WebResourceRequest request) {
                return super.shouldOverrideUrlLoading(view,request);
            }
        });

        setWebChromeClient(new WebChromeClient() {

        });
        // A transparent background lets the activity content show through the overlay wherever the
        // page draws nothing.
        setBackgroundColor(Color.TRANSPARENT);
    }

    /**
     * Bridge methods run on a background thread rather than the UI thread. consume is therefore
     * volatile, because it is written here and read in onTouchEvent.
     */
    public class TAHandler {
        @JavascriptInterface
        public void reportEntranceData(String info) {
            if (onEventListener != null) {
                onEventListener.reportEntranceData(info);
            }
        }

        @JavascriptInterface
        public void close() {
            if (onEventListener != null) {
                onEventListener.close();
            }
        }

        @JavascriptInterface
        public void reportEntrancePosition(String info) {
            // 可点击view
            consume = false;

            if (onEventListener != null) {
                onEventListener.reportEntrancePosition(info);
            }
        }

        @JavascriptInterface
        public void webViewClickable() {
            // Lets the page itself take touches again.
            consume = true;
        }

        @JavascriptInterface
        public void reportClosePosition(String info) {
            if (onEventListener != null) {
                onEventListener.reportClosePosition(info);
            }
        }

        @JavascriptInterface
        public void closeViewHide() {
            if (onEventListener != null) {
                onEventListener.closeViewHide();
            }
        }

        // The interactive window's page (FoxMutualWindowTm) places its areas in whole percent and
        // opens its landing page itself.
        @JavascriptInterface
        public void jumpToLand(String url) {
            if (onEventListener != null) {
                onEventListener.jump(url);
            }
        }

        @JavascriptInterface
        public void showFloatView(int x, int y, int width, int height) {
            consume = false;
            if (onEventListener != null) {
                onEventListener.drawTouchAre(x, y, width, height);
            }
        }

        @JavascriptInterface
        public void showCloseView(int x, int y, int width, int height) {
            if (onEventListener != null) {
                onEventListener.drawCloseAre(x, y, width, height);
            }
        }
    }

    /**
     * Invokes the page's backClick function.
     */
    public void backClick(){
        loadUrl("javascript:backClick()");
    }

    /**
     * Type 1 triggers floatViewClick and starts consuming touches; type 2 triggers closeViewClick.
     * Any other type does nothing.
     */
    public void tagOnClick(int type) {
        if (type == 1) {
            loadUrl("javascript:floatViewClick()");
            consume = true;
        } else if (type == 2) {
            loadUrl("javascript:closeViewClick()");
        }
    }

    /**
     * Each ad hears the calls of its own page: the floating web ad the report* ones, the
     * interactive window drawTouchAre, jump and drawCloseAre.
     */
    public interface OnEventListener {

        default void reportEntrancePosition(String position) {
        }

        default void reportClosePosition(String position) {
        }

        default void reportEntranceData(String info) {
        }

        /**
         * These two are abstract and must be implemented; every other callback defaults to doing
         * nothing.
         */
        void close();

        void closeViewHide();

        default void drawTouchAre(int x, int y, int width, int height) {
        }

        default void jump(String url) {
        }

        default void drawCloseAre(int x, int y, int width, int height) {
        }
    }

    private volatile boolean consume = false;

    public void setConsume(boolean consume) {
        this.consume = consume;
    }

    /**
     * When not consuming, returning false marks the event as unhandled. The parent then offers it
     * to the views behind this one, so the rest of the screen stays usable under the overlay.
     */
    @Override
    public boolean onTouchEvent(MotionEvent event) {
        if (consume) {
            return super.onTouchEvent(event);
        }
        return false;
    }
}
