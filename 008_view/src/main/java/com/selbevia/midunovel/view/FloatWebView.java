/*
 * Shows a transparent, full-screen WebView whose page talks to native code through a JavaScript
 * bridge registered under the name TAHandler. The page reports a rectangle for a clickable area
 * and one for a close button, and asks for navigation or closing; each bridge method forwards to
 * the OnEventListener set by the host. Native code answers by running page functions through
 * loadUrl with javascript: URLs. The volatile consume flag is set by the bridge and by tagOnClick
 * and read in onTouchEvent. While it is false, every touch is reported as unhandled, so views
 * underneath can receive it.
 */
package com.selbevia.midunovel.view;

import android.annotation.SuppressLint;
import android.annotation.TargetApi;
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


    public FloatWebView(Context context) {
        this(context, null);
    }

    public FloatWebView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    /**
     * Receives every bridge call; while it is null, bridge calls are silently dropped.
     */
    private OnEventListener onEventListener;
    /**
     * volatile because bridge methods run on a WebView background thread while onTouchEvent reads
     * the flag on the UI thread.
     */
    private volatile boolean consume = false;

    public void setOnEventListener(OnEventListener onEventListener) {
        this.onEventListener = onEventListener;
    }

    public FloatWebView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        initWebView();
    }

    @SuppressLint("SetJavaScriptEnabled")
    private void initWebView() {
        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT){
        }

        getSettings().setJavaScriptEnabled(true);
        setScrollBarStyle( View.SCROLLBARS_INSIDE_OVERLAY );
        // Only the @JavascriptInterface methods of TAHandler are callable from page scripts, under
        // the global name TAHandler.
        addJavascriptInterface(new TAHandler(), "TAHandler");
        getSettings().setDefaultTextEncodingName("UTF-8");
        // Every load goes to the network, so each URL loaded into this view gets fresh page
        // content.
        getSettings().setCacheMode(WebSettings.LOAD_NO_CACHE);
        getSettings().setBuiltInZoomControls(false);
        getSettings().setSupportMultipleWindows(true);
        getSettings().setUseWideViewPort(true);
        //自适应屏幕
        getSettings().setLoadWithOverviewMode(true);
        getSettings().setSupportZoom(false);

        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.O){
            getSettings().setSafeBrowsingEnabled(false);
        }
        getSettings().setPluginState(WebSettings.PluginState.ON);
        getSettings().setDomStorageEnabled(true);
        // Pins text scaling at 100 percent, so the page ignores the system font-size setting.
        getSettings().setTextZoom(100);
        getSettings().setLoadsImagesAutomatically(true);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1) {
            getSettings().setMediaPlaybackRequiresUserGesture(false);
        }

        // Both overrides defer to the default behaviour, but having a client installed at all
        // keeps navigations inside this view instead of handing them to an external browser.
        setWebViewClient(new WebViewClient(){
            @Override
            public boolean shouldOverrideUrlLoading(WebView webView, String url) {
                return super.shouldOverrideUrlLoading(webView, url);
            }

            @TargetApi(Build.VERSION_CODES.N)
            @Override
            public boolean shouldOverrideUrlLoading(WebView webView, WebResourceRequest webResourceRequest) {
                return super.shouldOverrideUrlLoading(webView, webResourceRequest);
            }
        });
        setWebChromeClient(new WebChromeClient());
        // Transparent background, so only what the page draws covers the activity beneath.
        setBackgroundColor(Color.TRANSPARENT);
    }


    public class TAHandler {

        @JavascriptInterface
        public void jumpToLand(String url) {
            if(onEventListener!=null){
                onEventListener.jump(url);
            }
        }

        @JavascriptInterface
        public void close() {
            if(onEventListener!=null){
                onEventListener.close();
            }
        }

        @JavascriptInterface
        public void showFloatView(int x,int y,int width, int height) {
            // A newly drawn touch area makes the WebView ignore touches again until the area is
            // tapped or the page calls webViewClickable.
            consume = false;
            if(onEventListener!=null){
                onEventListener.drawTouchAre(x,y,width,height);
            }
        }

        /**
         * 内部可点击view发生之后，整个webView才可以点击
         */
        @JavascriptInterface
        public void webViewClickable() {
            // Nothing else resets this except showFloatView, so the view stays touchable for the
            // rest of the page's life.
            consume = true;
        }

        /**
         * 绘制关闭按钮边框范围
         */
        @JavascriptInterface
        public void showCloseView(int x,int y,int width, int height) {
            if(onEventListener!=null){
                onEventListener.drawCloseAre(x,y,width,height);
            }
        }

        /**
         * 关闭按钮点击后隐藏边框范围
         */
        @JavascriptInterface
        public void closeViewHide(){
            if(onEventListener!=null){
                onEventListener.closeViewHide();
            }
        }

    }

    public interface OnEventListener{
        void drawTouchAre(int x, int y, int width, int height);
        void jump(String url);
        void close();
        void closeViewHide();
        void drawCloseAre(int x, int y, int width, int height);
    }

    /**
     * Runs the page's backClick function; it has an effect only if the loaded page defines it.
     */
    public void backClick(){
        loadUrl("javascript:backClick()");
    }

    /**
     * Type 1 notifies the page of an ad-area tap and makes the WebView start handling touches.
     * Type 2 notifies a close tap and leaves consume unchanged. Any other value does nothing.
     */
    public void tagOnClick(int type){
        if(type == 1){//广告区域点击
            loadUrl("javascript:floatViewClick()");
            consume =true;
        }else if(type == 2){//关闭区域点击
            loadUrl("javascript:closeViewClick()");
        }
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // With consume false, returning false leaves the event unhandled here, so it can reach the
        // views below this overlay.
        if(consume){//消化遗留的事件
            return super.onTouchEvent(event);
        }else {
            return false;
        }
    }
}
