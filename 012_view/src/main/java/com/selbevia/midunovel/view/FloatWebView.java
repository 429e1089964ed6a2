/*
 * Shows a transparent, JavaScript-enabled WebView whose page controls the host through the
 * TAHandler bridge. The bridge methods jumpToLand, close and showFloatView are passed on to the
 * OnEventListener, while showFloatView and webViewClickable switch the shared consume flag. That
 * flag decides in onTouchEvent whether this view handles touches or lets them fall through to the
 * views beneath it. Native code calls back into the page by loading javascript: URLs from
 * backClick and tagOnClick, and tagOnClick also turns touch handling on.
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

    /**
     * JavaScript bridge calls write this flag off the UI thread, and onTouchEvent reads it on the
     * UI thread, hence volatile. It stays false until the page or tagOnClick enables it.
     */
    private volatile boolean consume = false;

    public FloatWebView(Context context) {
        this(context, null);
    }

    public FloatWebView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public FloatWebView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        initWebView();
    }


    /**
     * Optional receiver of bridge events. Every bridge method checks it for null, so calls made
     * before it is set are dropped.
     */
    private OnEventListener onEventListener;

    public void setOnEventListener(OnEventListener onEventListener) {
        this.onEventListener = onEventListener;
    }

    @SuppressLint("SetJavaScriptEnabled")
    private void initWebView() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
        }
        getSettings().setJavaScriptEnabled(true);
        setScrollBarStyle(View.SCROLLBARS_INSIDE_OVERLAY);
        // Exposes the TAHandler methods marked @JavascriptInterface to page scripts as the global
        // object TAHandler.
        addJavascriptInterface(new TAHandler(), "TAHandler");
        getSettings().setDefaultTextEncodingName("UTF-8");
        getSettings().setCacheMode(WebSettings.LOAD_NO_CACHE);
        getSettings().setBuiltInZoomControls(false);
        getSettings().setSupportMultipleWindows(true);
        getSettings().setUseWideViewPort(true);
        getSettings().setLoadWithOverviewMode(true);
        getSettings().setSupportZoom(false);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            getSettings().setSafeBrowsingEnabled(false);
        }
        getSettings().setPluginState(WebSettings.PluginState.ON);
        getSettings().setDomStorageEnabled(true);
        getSettings().setTextZoom(100);
        getSettings().setLoadsImagesAutomatically(true);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1) {
            getSettings().setMediaPlaybackRequiresUserGesture(false);
        }

        setWebViewClient(new WebViewClient() {
            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String url) {
                return super.shouldOverrideUrlLoading(view, url);
            }

            @Override
            @TargetApi(Build.VERSION_CODES.LOLLIPOP)
            public boolean shouldOverrideUrlLoading(WebView view, WebResourceRequest request) {
                return super.shouldOverrideUrlLoading(view, request);
            }


        });

        setWebChromeClient(new WebChromeClient() {});

        // Keeps the view see-through, so that when it is laid over other content only what the
        // page draws is visible.
        setBackgroundColor(Color.TRANSPARENT);
    }

    public interface OnEventListener{
        void drawTouchAre(int left, int top ,int width, int height);
        void jump(String url);
        void close();
    }

    public class TAHandler{
        @JavascriptInterface
        public void jumpToLand(String url){
            if(onEventListener!=null){
                onEventListener.jump(url);
            }
        }

        @JavascriptInterface
        public void close(){
            if(onEventListener!=null){
                onEventListener.close();
            }
        }

        /**
         *
         * @param left 用来绘制透明View，用于点击的View的，left单位是百分比以屏幕宽度为基础
         * @param top 用来绘制透明View，用于点击的View的，top 单位是百分比以屏幕高度为基础
         * @param width 用来绘制透明View，用于点击的View的，宽度，单位是百分比
         * @param height 用来绘制透明View，用于点击的View的，高度，单位是百分比
         */
        @JavascriptInterface
        public void showFloatView(int  left,int top,int width,int height){
            //默认不响应点击，只有调用JavascriptInterface的webViewClickable方法才响应
            consume = false;
            if(onEventListener!=null){
                onEventListener.drawTouchAre(left,top,width,height);
            }
        }

        @JavascriptInterface
        public void webViewClickable(){
            consume = true;
        }

    }

     public void backClick(){
         // Runs the page's global backClick() function, which the loaded page must define for this
         // to have any effect.
         loadUrl("javascript:backClick()");
     }

    public void tagOnClick() {
        loadUrl("javascript:floatViewClick()");
        // Touch handling is enabled after the click is forwarded, so later gestures reach the page
        // instead of passing through.
        consume = true;
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // Returning false without calling super leaves the event unconsumed, so the parent can
        // offer it to views beneath this one. With consume set, normal WebView scrolling and
        // clicking apply.
        if(consume){
            return super.onTouchEvent(event);
        }else {
            return false;
        }
    }
}
