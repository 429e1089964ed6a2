/*
 * Hosts an in-app browser page: a controller bar with back and close buttons, a thin load-progress
 * bar, a JavaScript-enabled web view, and a hidden FoxJFView pinned to the bottom, all built once
 * from the constructors. The web view client tracks the current URL and host, sets the title, and
 * for each navigation may fetch package info by orderId, which after a delay can reveal the JF
 * view and mark the static JF-final-page state. That state changes the back button: the first back
 * press on such a page opens a dialog instead of navigating. Page scripts reach the app through
 * TAHandler, whose methods mostly act only while the current page's host matches the one passed to
 * loadUrl. destroy() tears down the web view and resets the shared static flag.
 */
package com.selbevia.midunovel.view;

import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.net.http.SslError;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.support.annotation.Nullable;
import android.support.v4.app.FragmentActivity;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.DownloadListener;
import android.webkit.JavascriptInterface;
import android.webkit.SslErrorHandler;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ImageButton;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.selbevia.midunovel.base.data.FoxBaseSDKConfigBean;
import com.selbevia.midunovel.base.okgo.OkGo;
import com.selbevia.midunovel.base.okgo.callback.StringCallback;
import com.selbevia.midunovel.base.okgo.model.Response;
import com.selbevia.midunovel.base.util.FoxBaseCommonUtils;
import com.selbevia.midunovel.base.util.FoxBaseDataUtils;
import com.selbevia.midunovel.base.util.FoxBaseGsonUtil;
import com.selbevia.midunovel.base.util.FoxBaseMaidianUtil;
import com.selbevia.midunovel.base.util.FoxBaseSPUtils;
import com.selbevia.midunovel.base.util.FoxBaseUtils;
import com.selbevia.midunovel.view.imageloader.FoxWebImageView;
import com.selbevia.midunovel.view.video.bean.FoxPackageBaen;
import com.selbevia.midunovel.view.video.utils.FoxGsonUtil;
import com.selbevia.midunovel.view.video.utils.FoxSdkWebView;
import com.liulishuo.okdownload.DownloadTask;

import org.json.JSONObject;

public class FoxBrowserLayout extends RelativeLayout {

    /**
     * Static, so every instance and FoxActivity shares it; set after the JF view is shown, cleared
     * by goBack() navigation and by destroy(), and read by goBack() and skipToWechatStaytime().
     */
    public static boolean isJFFinalPage = false;

    private Context mContext = null;
    private FoxSdkWebView mWebView = null;

    private TextView mTextView = null;
    private TextView mTvTitle;
    private TextView mTvDesc;
    private TextView mTvOpen;
    private RelativeLayout mReClose;
    private FoxWebImageView ivDownload;
    private View mBrowserControllerView;
    private ImageButton mGoBackBtn = null;
    private ImageButton mCloseBtn = null;
    /**
     * Height of the progress bar in raw pixels; the PX conversion in initControlBar keeps 5 as
     * exactly 5 px.
     */
    private int mBarHeight = 5;
    private ProgressBar mProgressBar = null;
    private View.OnClickListener mClickListener;
    private FoxJFView mFoxJFView;

    private String mTitle;

    private String mDownloadUrl;

    private String mLoadUrl;
    // TAHandler serves only pages on the host that loadUrl opened (set at each page start)
    private String mHost;
    /**
     * Written on the UI thread in onPageStarted and read from TAHandler on the JavaScript bridge
     * thread, hence volatile; it stays true only until the first page start recomputes it.
     */
    private volatile boolean mPageTrusted = true;

    public String getLoadUrl() {
        return mLoadUrl;
    }

    public DownloadTask commonTask;
    public DownloadTask specialTask;

    public String mTuiaId;

    /**
     * Last payload passed in by the page through TAHandler.reward, returned unchanged by
     * getData().
     */
    private String mData;

    public String getData() {
        return mData;
    }

    private String mSlotId;

    /**
     * URL the web view showed at the moment showJF revealed the JF view.
     */
    private String mJFFinalUrl;

    public String getTuiaId() {
        return mTuiaId;
    }

    public void setmTuiaId(String tuiaId) {
        this.mTuiaId = tuiaId;
    }

    public FoxPackageBaen getPackageBaen() {
        return mFoxPackageBaen;
    }

    public void setPackageBaen(FoxPackageBaen packageBaen) {
        this.mFoxPackageBaen = packageBaen;
    }

    /**
     * Starts as an empty bean, is overwritten by dealPackageName's fetch, and becomes null when
     * that fetch fails or yields nothing, so getPackageBaen() can return null.
     */
    private FoxPackageBaen mFoxPackageBaen = new FoxPackageBaen();

    private boolean isShowDownloadBar = true;

    public boolean isShowDownloadBar() {
        return isShowDownloadBar;
    }

    public void setShowDownloadBar(boolean showDownloadBar) {
        isShowDownloadBar = showDownloadBar;
    }

    public String getDownloadUrl() {
        return mDownloadUrl;
    }

    public void setDownloadUrl(String downloadUrl) {
        this.mDownloadUrl = downloadUrl;
    }

    public String getSlotId() {
        return mSlotId;
    }

    public void setSlotId(String slotId) {
        this.mSlotId = slotId;
    }

    public FoxBrowserLayout(Context context) {
        super(context);
        init(context);
    }

    public FoxBrowserLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(context);
    }

    public FoxBrowserLayout(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init(context);
    }

    public void setOnBackClickListener(View.OnClickListener clickListener) {
        this.mClickListener = clickListener;
    }

    private void init(Context context) {
        mContext = context;
        initControlBar(context);
    }

    /**
     * Reports a video playback result to the page's JS callback.
     * @param errorCode
     * @param errorMsg
     */
    public void sendMessage(int errorCode, String errorMsg) {
        if (mWebView != null) {
            // the message is quoted so that it is passed as a JS string literal
            String url = "javascript:sdkPlayVideoCallBack("+errorCode+","+ JSONObject.quote(errorMsg)+")";
            // loadUrl with a javascript: URL runs the call in the current page; JSONObject.quote
            // turns a null message into an empty JS string, and WebView.loadUrl has to be called
            // on the UI thread.
            mWebView.loadUrl(url);
        }
    }

    /**
     * Builds the controller bar, progress bar, web view and JF layout.
     * @param context
     */
    private void initControlBar(Context context) {
        // Every view is built inside this one try, so an exception stops later steps; for instance
        // a failed inflate leaves mWebView null, which is why the public methods check it for
        // null.
        try {
            mBrowserControllerView = View.inflate(context, R.layout.fox_browser_controller, null);
            mGoBackBtn = mBrowserControllerView.findViewById(R.id.browser_controller_back);
            mCloseBtn = mBrowserControllerView.findViewById(R.id.browser_controller_close);
            mTextView = mBrowserControllerView.findViewById(R.id.browser_controller_title);
            mGoBackBtn.setOnClickListener(
                    new OnClickListener() {
                        @Override
                        public void onClick(View view) {
                                // Back walks the web view's own history first; only when there is
                                // none is the click handed to the listener from
                                // setOnBackClickListener, and with no listener set the press does
                                // nothing.
                                if (canGoBack()) {
                                    goBack();
                                } else {
                                    if (mClickListener!=null){
                                        mClickListener.onClick(view);
                                    }
                                }
                        }
                    }
            );
            if (mCloseBtn!=null){
                // The close button shows only when the stored tuia_sdk_config JSON parses and
                // reports support for close; a missing or unparseable value hides it.
                FoxBaseSDKConfigBean.DataBean configBean = FoxBaseGsonUtil.GsonToBean(FoxBaseSPUtils.getInstance().getString("tuia_sdk_config", ""), FoxBaseSDKConfigBean.DataBean.class);
                if (configBean!=null){
                    if (configBean.isSupportClose()){
                        mCloseBtn.setVisibility(VISIBLE);
                    } else {
                        mCloseBtn.setVisibility(GONE);
                    }
                } else {
                    mCloseBtn.setVisibility(GONE);
                }
                mCloseBtn.setOnClickListener(
                        new OnClickListener() {
                            @Override
                            public void onClick(View view) {
                                // Only a FoxActivity host is closed here; any other context leaves
                                // the click without effect.
                                if (mContext!=null && mContext instanceof FoxActivity){
                                    ((FoxActivity)mContext).finishPage();
                                }
                            }
                        }
                );
            }
            // Children are added in a fixed order (controller, progress bar, web view, JF view),
            // and the web view's BELOW rule refers to the controller layout's id, so the
            // controller has to be added first.
            addView(mBrowserControllerView,LayoutParams.MATCH_PARENT,ViewGroup.LayoutParams.WRAP_CONTENT);
            mProgressBar = (ProgressBar)View.inflate(context, R.layout.fox_progress_horizontal,null);
            mProgressBar.setMax(100);
            mProgressBar.setProgress(0);
            // COMPLEX_UNIT_PX returns the value unchanged, so with mBarHeight 5 the bar is 5
            // pixels high on every screen density.
            addView(mProgressBar,LayoutParams.MATCH_PARENT,(int)TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_PX, mBarHeight, getResources().getDisplayMetrics()));
            initWebview(context);
            initJFLayout();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Adds the hidden JF view aligned to the bottom.
     */
    private void initJFLayout() {
        this.mFoxJFView = new FoxJFView(mContext);
        this.mFoxJFView.setVisibility(View.GONE);
        addView(this.mFoxJFView);
        try {
            // addView(View) gives the child default RelativeLayout params, so the cast works; the
            // bottom rule is set on those same params after adding and applies at the next layout
            // pass.
            RelativeLayout.LayoutParams params = (LayoutParams) mFoxJFView.getLayoutParams();
            params.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
        } catch (Exception e) {
        }
    }

    /**
     * Shows the JF view after a delay when the package config type is "2".
     */
    private void showJF() {
        if (null == mFoxPackageBaen) {
            return;
        }
        // new Handler() binds to the calling thread's Looper, so the delayed check runs on the
        // thread that called showJF one second later.
        Handler handler = new Handler();
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                try {
                    // The bean is read when the Runnable runs, not when it was posted, so only a
                    // configType of exactly "2" at that moment shows the JF view; any exception is
                    // swallowed.
                    if (!FoxBaseCommonUtils.isEmpty(mFoxPackageBaen.getConfigType()) && mFoxPackageBaen.getConfigType().equals("2")) {
                        if (null != mFoxJFView) {
                            mFoxJFView.show();
                            mFoxJFView.setData(mFoxPackageBaen, getSlotId(),getLoadUrl(),FoxBaseDataUtils.getUrlDomain(getLoadUrl()),getTuiaId());
                            // Records the page URL and sets the static flag that makes goBack()
                            // show the dialog on the next back press.
                            mJFFinalUrl = mWebView.getUrl();
                            isJFFinalPage = true;
                        }
                    }
                } catch (Exception e) {

                }
            }
        }, 1000);
    }

    /**
     *
     * @param context
     */
    private void initWebview(Context context ) {
        mWebView = new FoxSdkWebView(context);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
        }
        // JavaScript is needed both for the TAHandler bridge and for the javascript: URLs that
        // sendMessage and the video dialog callback load.
        mWebView.getSettings().setJavaScriptEnabled(true);
        mWebView.addJavascriptInterface(new TAHandler(), "TAHandler");
        mWebView.setScrollBarStyle(WebView.SCROLLBARS_INSIDE_OVERLAY);
        mWebView.getSettings().setDefaultTextEncodingName("UTF-8");
        // Every load goes to the network and ignores the HTTP cache.
        mWebView.getSettings().setCacheMode(WebSettings.LOAD_NO_CACHE);
        mWebView.getSettings().setBuiltInZoomControls(false);
        mWebView.getSettings().setSupportMultipleWindows(true);
        mWebView.getSettings().setUseWideViewPort(true);
        mWebView.getSettings().setLoadWithOverviewMode(true);
        mWebView.getSettings().setSupportZoom(false);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            mWebView.getSettings().setSafeBrowsingEnabled(false);
        }
        mWebView.getSettings().setPluginState(WebSettings.PluginState.ON);
        mWebView.getSettings().setDomStorageEnabled(true);
        // A fixed 100% text zoom keeps the system font-size setting from scaling page text.
        mWebView.getSettings().setTextZoom(100);
        mWebView.getSettings().setLoadsImagesAutomatically(true);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1) {
            mWebView.getSettings().setMediaPlaybackRequiresUserGesture(false);
        }

        // The suffix is appended with no separator, directly after the default user agent.
        String ua = mWebView.getSettings().getUserAgentString() + "duiba881";
        mWebView.getSettings().setUserAgentString(ua);

        // File downloads started by the page are not handled by the web view; they go to
        // dealNewDownload and from there to the registered WebDownloadListener.
        mWebView.setDownloadListener(new DownloadListener() {
            @Override
            public void onDownloadStart(String url, String userAgent, String contentDisposition, String mimetype, long contentLength) {
                dealNewDownload(url);
            }
        });

        RelativeLayout.LayoutParams layoutParams = new LayoutParams(LayoutParams.MATCH_PARENT,LayoutParams.MATCH_PARENT);
        addView(mWebView,layoutParams);
        try {
            RelativeLayout.LayoutParams params = (LayoutParams) mWebView.getLayoutParams();
            // Puts the web view under the controller bar; while the controller is GONE,
            // RelativeLayout pins the web view to the top instead.
            params.addRule(RelativeLayout.BELOW,R.id.ll_browser_controller);
        } catch (Exception e) {
        }
        mWebView.setWebChromeClient(new WebChromeClient(){
            @Nullable
            @Override
            public Bitmap getDefaultVideoPoster() {
                Bitmap bitmap = null;
                try {
                    // Returns null when decoding fails, in which case the web view falls back to
                    // its own poster.
                    bitmap = BitmapFactory.decodeResource(FoxBaseUtils.getApp().getResources(), R.drawable.video_poster);
                } catch (Exception e) {
                    e.printStackTrace();
                }
                return bitmap;
            }

            @Override
            public void onProgressChanged(WebView view, int newProgress) {
                super.onProgressChanged(view, newProgress);
                try {
                    if(mProgressBar!=null){
                        // At 100 the bar is hidden; any lower value shows it again with that
                        // progress, so each new load shows the bar once more.
                        if(newProgress == 100){
                            mProgressBar.setVisibility(View.GONE);
                        }else{
                            mProgressBar.setVisibility(View.VISIBLE);
                            mProgressBar.setProgress(newProgress);
                        }
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        });
        mWebView.setWebViewClient(new WebViewClient(){
            @Override
            public void onPageStarted(WebView view, String url, Bitmap favicon) {
                super.onPageStarted(view, url, favicon);
                mLoadUrl = url;
                // Trust is recomputed at every page start, including redirects: if loadUrl opened
                // host A and the page then moves to host B, hosts differ and TAHandler calls are
                // ignored until a page on A starts again.
                mPageTrusted = TextUtils.equals(Uri.parse(url).getHost(), mHost);
            }

            @Override
            public void onPageFinished(WebView view, String url) {
                super.onPageFinished(view, url);
                try {
                    // The URL is stored again on finish, since a redirect may have changed it
                    // after onPageStarted.
                    mLoadUrl  = url;
                    if(mWebView!=null){
                        mTitle = mWebView.getTitle();
                        if (!TextUtils.isEmpty(mTitle)){
                            // Titles of 9 or more characters keep their first 7 plus an ellipsis,
                            // e.g. "Welcome Home" (12) becomes "Welcome..."; an 8-character title
                            // is shown whole, and an empty title leaves the previous text.
                            if (mTitle.length() >= 9) {
                                if (mTextView!=null){
                                    mTextView.setText(mTitle.substring(0,7) + "...");
                                }
                            } else {
                                if (mTextView!=null){
                                    mTextView.setText(mTitle);
                                }
                            }
                        }
                    }

                    // video SDK pages hide the controller bar
                    if (!TextUtils.isEmpty(mLoadUrl) && mLoadUrl.contains("magicVideoSDK")){
                        hideBrowserController();
                    } else {
                        // Visibility is decided again at every page finish, so leaving a
                        // magicVideoSDK page brings the controller back.
                        showBrowserController();
                    }

                } catch (Exception e) {
                    e.printStackTrace();
                }
            }

            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String url) {
                try {
                    // Runs before the null check because dealPackageName ignores empty input
                    // itself; it may start a network request for every navigation it matches.
                    dealPackageName(url);
                    if(url == null){
                        return false;
                    }
                    // The base WebViewClient returns false by default, so this path returns true
                    // only if that behaviour is overridden.
                    if (super.shouldOverrideUrlLoading(view, url)) {
                        return true;
                    }
                    if(url.startsWith("http:") || url.startsWith("https:")){
                        // On O and later, returning false lets the web view load http(s) itself;
                        // on older versions the URL is loaded by hand and true stops the default
                        // handling.
                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                            return false;
                        } else {
                            if(mWebView!=null){
                                mWebView.loadUrl(url);
                            }
                            return true;
                        }
                    }else{
                        // non-http schemes are handed to other apps
                        FoxBaseCommonUtils.startActivity(FoxBaseUtils.getApp(), Uri.parse(url));
                        return true;
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                    // Any exception, including a failure to start an external activity, reports
                    // the URL as handled, so the web view does not load it.
                    return true;
                }
            }

            @Override
            public void onReceivedSslError(WebView view, SslErrorHandler handler, SslError error) {
                // Every certificate error cancels the load, so a page with such an error is never
                // shown.
                handler.cancel();
            }
        });
    }

    /**
     * Reads package info for the order referenced by the url.
     * @param url
     */
    private void dealPackageName(String url) {
        if (!FoxBaseCommonUtils.isEmpty(url)) {
            // One fixed render address fills the bean with demo package values instead of fetching
            // them.
            if (url.contains("https://render.adhost.example/render?id=NjExMA")) {
                mFoxPackageBaen.setApplicationName("test.apk");
                mFoxPackageBaen.setPackageName("com.selbevia.midunovel.demo");
                mFoxPackageBaen.setStyleControl(1);
            } else if (url.contains("/activity/redirect")) {
                // The orderId parameter becomes mTuiaId, which later feeds the JF view, the dialog
                // bundle and the stay-time event.
                mTuiaId = FoxBaseCommonUtils.getValueByName(url,"orderId");
                // The fetch is asynchronous; a new redirect starts another request, and whichever
                // response arrives last decides mFoxPackageBaen.
                OkGo.<String>get("https://activity.adhost.example/advert/sdk/getSdkMsg?" + "orderId=" + mTuiaId)
                        .execute(new StringCallback() {
                            @Override
                            public void onSuccess(Response<String> response) {
                                try {
                                    if (response != null && !FoxBaseCommonUtils.isEmpty(response.body())) {
                                        FoxPackageBaen packageBaen = FoxGsonUtil.GsonToBean(response.body(), FoxPackageBaen.class);
                                        if (packageBaen!=null){
                                            // A body that parses to null clears the bean; showJF
                                            // is still called and returns at once on the null
                                            // bean.
                                            mFoxPackageBaen = packageBaen;
                                        } else {
                                            mFoxPackageBaen = null;
                                        }
                                        showJF();
                                    } else {
                                        // An empty body, a parse exception and onError all leave
                                        // the bean null, so showJF and showJFToWechatDialog do
                                        // nothing until a later fetch succeeds.
                                        mFoxPackageBaen = null;
                                    }
                                } catch (Exception e) {
                                    mFoxPackageBaen = null;
                                }
                            }

                            @Override
                            public void onError(Response<String> response) {
                                super.onError(response);
                                mFoxPackageBaen = null;
                            }
                        });
            }
        }
    }

    /**
     * @param url
     */
    public void loadUrl(String url) {
        // The host is stored before loading so the first onPageStarted already compares against
        // it; a URL without a host stores null, which matches only pages whose host also parses as
        // null.
        mHost = Uri.parse(url).getHost();
        mWebView.loadUrl(url);
    }

    /**
     *
     * @return
     */
    public boolean canGoBack() {
        // Returns false once destroy() has cleared the web view.
        return (null != mWebView) ? mWebView.canGoBack() : false;
    }

    /**
     *
     * @return
     */
    public boolean canGoForward() {
        return (null != mWebView) ? mWebView.canGoForward() : false;
    }

    /**
     *
     */
    public void goBack() {
        if (null != mWebView) {
            // On the JF final page the first back press only opens the dialog and sets the static
            // FoxJFView.isToWechat flag, so the second press navigates, clears isJFFinalPage and
            // hides the JF view.
            if (isJFFinalPage == true && FoxJFView.isToWechat == false) {
                showJFToWechatDialog();
                FoxJFView.isToWechat = true;
                return;
            }
            mWebView.goBack();
            isJFFinalPage = false;
            if (null != mFoxJFView) {
                mFoxJFView.hidden();
            }
        }
    }

    /**
     *
     */
    public void goForward() {
        if (null != mWebView) {
            mWebView.goForward();
        }
    }

    /**
     * @return
     */
    public WebView getWebView() {
        // Returns null after destroy().
        return (mWebView != null) ? mWebView : null;
    }

    public void hideBrowserController(){
        if (mBrowserControllerView!=null){
            mBrowserControllerView.setVisibility(GONE);
        }
    }

    public void showBrowserController(){
        if (mBrowserControllerView!=null){
            mBrowserControllerView.setVisibility(VISIBLE);
        }
    }

    /**
     * Registered under the JavaScript name "TAHandler"; its methods run on the web view's bridge
     * thread, not the UI thread, which is why UI work is posted with runOnUiThread.
     */
    public class TAHandler {
        @JavascriptInterface
        public void reward(String data) {
            if (!mPageTrusted){
                return;
            }
            mData = data;
        }

        @JavascriptInterface
        public void close() {
            // The context is cast to Activity without a check, so the layout has to live in an
            // Activity for this call.
            if (mContext==null){
                return;
            }
            ((Activity) mContext).runOnUiThread(
                    new Runnable() {
                        @Override
                        public void run() {
                            // A FoxActivity that is not finishing closes through finishPage; any
                            // other Activity, or a FoxActivity already finishing, gets a plain
                            // finish().
                            if (mContext instanceof FoxActivity && !((FoxActivity) mContext).isFinishing()){
                                ((FoxActivity)mContext).finishPage();
                            } else {
                                ((Activity) mContext).finish();
                            }
                        }
                    }
            );
        }

        @JavascriptInterface
        public void TAHandlerShowJFDialog(String data) {

        }

        @JavascriptInterface
        public void getAppInfo(String json) {
            if (!mPageTrusted){
                return;
            }
            // App-info and download requests are all handed to PopLayerDownloadManage with this
            // layout's context, web view and slot id.
            PopLayerDownloadManage.getInstance(mContext,mWebView,mSlotId).getAppInfo(json);
        }

        @JavascriptInterface
        public void dealH5Download(String url) {
            if (!mPageTrusted){
                return;
            }
            PopLayerDownloadManage.getInstance(mContext,mWebView,mSlotId).dealCommonDownload(url);
        }

        @JavascriptInterface
        public void toOpenApp() {
            if (!mPageTrusted){
                return;
            }
            // toOpenApp and toInstallApp do the same thing: both start dealCommonDownload with
            // PopLayerDownloadManage's stored download URL.
            PopLayerDownloadManage.getInstance(mContext,mWebView,mSlotId).dealCommonDownload(PopLayerDownloadManage.getDownloadUrl());
        }

        @JavascriptInterface
        public void toInstallApp() {
            if (!mPageTrusted){
                return;
            }
            PopLayerDownloadManage.getInstance(mContext,mWebView,mSlotId).dealCommonDownload(PopLayerDownloadManage.getDownloadUrl());
        }

        /**
         * Type 0 opens the url in a video dialog; other types show a media ad video.
         * @param url
         */
        @JavascriptInterface
        public void toNewWebView(final String url,final int type) {
            if (!mPageTrusted){
                return;
            }
            ((Activity) mContext).runOnUiThread(
                    new Runnable() {
                        @Override
                        public void run() {
                            // Type 0 opens the URL in a FoxVideoDialog, shown only when the
                            // context is a FragmentActivity; any other type asks a FoxActivity
                            // host to show its media ad video for that type.
                            if (type == 0){
                                try {
                                    Bundle bundle = new Bundle();
                                    bundle.putString("url",url);
                                    FoxVideoDialog dialog = FoxVideoDialog.newInstance(bundle);
                                    // The dialog is tagged with FoxJFDialog's simple class name,
                                    // the same tag showJFToWechatDialog uses.
                                    String fragmentTag = FoxJFDialog.class.getSimpleName();
                                    dialog.setOnMessageListener(
                                            new FoxVideoDialog.OnDialogMessage() {
                                                @Override
                                                public void closeMessage(String message) {
                                                    if (mWebView!=null){
                                                        // When the dialog closes, its message goes back to
                                                        // the page through webviewCloseByH5, quoted as a JS
                                                        // string literal.
                                                        mWebView.loadUrl("javascript:webviewCloseByH5("+JSONObject.quote(message)+")");
                                                    }
                                                }
                                            }
                                    );
                                    if (mContext instanceof FragmentActivity) {
                                        dialog.showAllowingStateLoss(((FragmentActivity)mContext).getSupportFragmentManager(),fragmentTag);
                                    }
                                } catch (Exception e) {
                                }
                            } else {
                                if (mContext!=null && mContext instanceof FoxActivity){
                                    ((FoxActivity)mContext).showMediaAdVideo(type);
                                }
                            }

                        }
                    }
            );
        }
    }

    public void destroy() {
        if (mWebView != null) {
            // Loading empty content stops the current page before history is cleared and the view
            // is removed from its parent, so it is detached when destroy() runs.
            mWebView.loadDataWithBaseURL(null, "", "text/html", "utf-8", null);
            mWebView.clearHistory();
            ((ViewGroup) mWebView.getParent()).removeView(mWebView);
            mWebView.destroy();
            // After this the null checks in canGoBack, goBack and the other methods make them do
            // nothing, and PopLayerDownloadManage is released only when a web view existed.
            mWebView = null;
            PopLayerDownloadManage.destroy();
        }
        if(null != mFoxJFView){
           mFoxJFView.destroy();
        }
        // The static flag is reset even when the web view was already gone, so a later instance
        // does not start in JF-final-page mode.
        isJFFinalPage = false;
    }

    public static final int TYPE = 0x9D;
    public static final int SUB_TYPE_DOWNLOAD = 0;
    public static final int SUB_TYPE_INSTALL = 1;

    private WebDownloadListener downloadListener;

    public void setWebDownloadListener(WebDownloadListener downloadListener) {
        this.downloadListener = downloadListener;
    }

    /**
     * Passes a web view download to the registered listener.
     * @param link
     */
    private void dealNewDownload(String link) {
        // Without a registered listener the download link is dropped.
        if (downloadListener!=null) {
            downloadListener.download(link);
        }
    }

    private void showJFToWechatDialog() {
        if (null == mFoxPackageBaen) {
            return;
        }

        // An empty configType passes this check, as does "2"; any other value such as "1" shows no
        // dialog.
        if (!FoxBaseCommonUtils.isEmpty(mFoxPackageBaen.getConfigType()) && !mFoxPackageBaen.getConfigType().equals("2")) {
            return;
        }

        Bundle bundle = new Bundle();
        // FoxJFDialog gets the package bean plus the slot id, current URL, tuiaId and URL domain
        // under these keys.
        bundle.putSerializable("dialog_info_data",mFoxPackageBaen);
        bundle.putString("jf_slot_id", getSlotId());
        bundle.putString("jf_url", getLoadUrl());
        bundle.putString("jf_tuiaid",getTuiaId());
        bundle.putString("jf_promote_url",FoxBaseDataUtils.getUrlDomain(getLoadUrl()));
        try {
            FoxJFDialog dialog = FoxJFDialog.newInstance(bundle);
            String dependTag = FoxJFDialog.class.getSimpleName();
            // The dialog is shown only when the context is a FragmentActivity, with state loss
            // allowed.
            if (mContext instanceof FragmentActivity) {
                dialog.showAllowingStateLoss(((FragmentActivity) mContext).getSupportFragmentManager(), dependTag);
            }
        } catch (Exception e) {

        }
    }

    /**
     * Reports how long the user stayed away after jumping to WeChat.
     */
    public void skipToWechatStaytime() {
        try {
            if (isJFFinalPage && FoxJFView.toWechatTime != 0L){
                // Elapsed time is sent in seconds as a float; a toWechatTime 12,500 ms before now
                // gives "12.5". The `+ ""` concatenations turn null ids or URLs into the text
                // "null".
                float stayTime = (System.currentTimeMillis() - FoxJFView.toWechatTime)/1000.0F;
                FoxBaseMaidianUtil.build(0)
                        .set("slot_id", mSlotId)
                        .set("order_id", mTuiaId + "")
                        .set("tuiaId", mTuiaId + "")
                        .set("promote_url", FoxBaseDataUtils.getUrlDomain(getLoadUrl()) + "")
                        .set("url", getLoadUrl() + "")
                        .set("location", "701020")
                        .set("staytime", String.valueOf(stayTime))
                        .postDownload(null);
            }
        } catch (Exception e) {
        }
    }

    /**
     * Receives every URL the web view hands to its DownloadListener, through dealNewDownload.
     */
    public interface WebDownloadListener {
        void download(String url);
    }
}
