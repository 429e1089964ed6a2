/*
 * Hosts a WebView between a navigation bar with a thin load-progress bar and a download prompt
 * bar, all stacked vertically, and runs a download, install and open flow for the app a page
 * offers. Pages are opened through loadUrl, which records the host; every page start then decides
 * whether the TAHandler JavaScript bridge may act. Download requests from the WebView go either to
 * an external WebDownloadListener or to dealCommonDownload, which saves an APK named by the URL's
 * MD5, renames it with a "tm.apk" suffix when it completes, and opens it. mFoxPackageBaen is
 * filled from navigated URLs in dealPackageName and is read by the bar, the notifications and the
 * click handling; a styleControl of 0 suppresses the bar and most notifications. Progress is
 * reported through FoxMaidianUtil events and postDataCheck codes 2 to 5.
 */
package com.selbevia.midunovel.view;

import android.annotation.SuppressLint;
import android.annotation.TargetApi;
import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;
import android.net.Uri;
import android.net.http.SslError;
import android.os.Build;
import android.support.annotation.MainThread;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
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
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.selbevia.midunovel.base.data.SDKConfigBean;
import com.selbevia.midunovel.base.okgo.OkGo;
import com.selbevia.midunovel.base.okgo.callback.StringCallback;
import com.selbevia.midunovel.base.okgo.model.Response;
import com.selbevia.midunovel.base.util.FoxBaseAppUtil;
import com.selbevia.midunovel.base.util.FoxBaseCommonUtils;
import com.selbevia.midunovel.base.util.FoxBaseEncryptUtils;
import com.selbevia.midunovel.base.util.FoxBaseFileUtils;
import com.selbevia.midunovel.base.util.FoxBaseGsonUtil;
import com.selbevia.midunovel.base.util.FoxBaseSPUtils;
import com.selbevia.midunovel.base.util.FoxBaseToastUtils;
import com.selbevia.midunovel.base.util.FoxBaseUtils;
import com.selbevia.midunovel.view.imageloader.FoxWebImageView;
import com.selbevia.midunovel.view.video.bean.FoxConfigureBean;
import com.selbevia.midunovel.view.video.bean.FoxPackageBaen;
import com.selbevia.midunovel.view.video.utils.FoxCommonUtils;
import com.selbevia.midunovel.view.video.utils.FoxGsonUtil;
import com.selbevia.midunovel.view.video.utils.FoxMaidianUtil;
import com.selbevia.midunovel.view.video.utils.FoxSdkWebView;
import com.liulishuo.okdownload.DownloadTask;
import com.liulishuo.okdownload.StatusUtil;
import com.liulishuo.okdownload.core.cause.EndCause;
import com.liulishuo.okdownload.core.cause.ResumeFailedCause;
import com.liulishuo.okdownload.core.listener.DownloadListener1;
import com.liulishuo.okdownload.core.listener.assist.Listener1Assist;

import java.io.File;
import java.util.Locale;

/**
 * All three constructors end in init, so the children are always added in this order: controller
 * bar, progress bar, WebView, download bar.
 */
public class FoxBrowserLayout extends LinearLayout {

    private Context mContext = null;
    private FoxSdkWebView mWebView = null;
    private TextView mTextView = null;

    private TextView mTvTitle, mTvDesc, mTvOpen;
    private RelativeLayout mReClose;
    private FoxWebImageView ivDownload;

    private ImageButton mGoBackBtn = null;

    private ImageButton mCloseBtn = null;

    // 自定义进度条高度
    private int mBarHeight = 5;

    private ProgressBar mProgressBar = null;

    // 自定义后退键的点击事件
    private OnClickListener mClickListener;

    private View mDownloadBar, mBrowserControllerView;

    /**
     * Download bar states, passed to setDownloadBar and callDownload; TYPE_CLOSE matches no case
     * in either switch, so with it only visibility, icon and title are refreshed.
     */
    public static final int TYPE_DOWNLOAD_START = 0;
    public static final int TYPE_DOWNLOAD = 1;
    public static final int TYPE_DOWNLOAD_COMPLETE = 2;
    public static final int TYPE_INSTALL = 3;
    public static final int TYPE_OPEN = 4;
    public static final int TYPE_DOWNLOAD_ERROR = 5;
    public static final int TYPE_CLOSE = 6;

    public DownloadTask commonTask;
    public DownloadTask specialTask;

    private FoxConfigureBean mFoxConfigureBean;

    /**
     * TYPE is the event type given to FoxMaidianUtil.build and SUB_TYPE_* fill its "sub_type"
     * field; the literal codes this class passes to postDataCheck (2 to 5) line up with
     * KEY_CHECK_DOWNLOAD_START through KEY_CHECK_INSTALL_SUCCESSED.
     */
    public static final int SUB_TYPE_DOWNLOAD = 0;
    public static final int SUB_TYPE_INSTALL = 1;
    public static final int TYPE = 157;
    public static final int SUB_TYPE_OPEN = 2;
    public static final int KEY_CHECK_ACTIVITY = 1;
    public static final int KEY_CHECK_DOWNLOAD_START = 2;
    public static final int KEY_CHECK_DOWNLOAD_SUCCESSED = 3;
    public static final int KEY_CHECK_INSTALL_START = 4;
    public static final int KEY_CHECK_INSTALL_SUCCESSED = 5;


    /**
     * Returns the URL from the latest onPageStarted or onPageFinished, or null before any page has
     * started.
     */
    public String getLoadUrl() {
        return mLoadUrl;
    }

    private String mLoadUrl;
    // TAHandler serves only pages on the host that loadUrl opened (set at each page start)
    private String mHost;
    /**
     * Written on the UI thread in onPageStarted and read by bridge methods, which run on a WebView
     * background thread, hence volatile; it starts true, so the bridge answers before the first
     * page start.
     */
    private volatile boolean mPageTrusted = true;

    private String mTitle;
    /**
     * Set by dealCommonDownload or setDownloadUrl; dealClickAction derives the expected APK file
     * name from it.
     */
    private String mDownloadUrl;

    /**
     * Chooses the route in WebViewDownLoadListener; it is true by default, and dealNewDownload
     * drops the request when no WebDownloadListener has been set.
     */
    public boolean isNewDownloadType = true;


    /**
     * Starts as an empty bean but becomes null whenever the fetch in dealPackageName fails, so
     * every reader checks for null; null then means the defaults "fuli.apk" and "福利" and a visible
     * bar.
     */
    private FoxPackageBaen mFoxPackageBaen = new FoxPackageBaen();
    /**
     * Only gates the setDownloadBar calls in the downloadComplete branch of dealClickAction; the
     * other paths show the bar regardless.
     */
    private boolean isShowDownloadBar = true;

    /**
     * Filled from the "orderId" parameter of redirect URLs; it is appended with + "" in events, so
     * a null id is sent as the text "null".
     */
    public String mTuiaId;


    /**
     * When empty, postDataCheck sends nothing; it is also handed to PopLayerDownloadManage by the
     * bridge methods.
     */
    private String mSlotId;

    public String getSlotId() {
        return mSlotId;
    }

    public void setSlotId(String slotId) {
        this.mSlotId = slotId;
    }

    /**
     * Holds the last string a page on the loaded host passed to TAHandler.reward.
     */
    private String mData;

    public String getData() {
        return mData;
    }

    public boolean isNewDownloadType() {
        return isNewDownloadType;
    }

    public void setNewDownloadType(boolean newDownloadType) {
        isNewDownloadType = newDownloadType;
    }

    public String getTuiaId() {
        return mTuiaId;
    }

    public void setmTuiaId(String mTuiaId) {
        this.mTuiaId = mTuiaId;
    }

    public FoxPackageBaen getPackageBaen() {
        return mFoxPackageBaen;
    }

    public void setPackageBaen(FoxPackageBaen packageBaen) {
        this.mFoxPackageBaen = packageBaen;
    }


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

    private WebDownloadListener downloadListener;

    public FoxBrowserLayout(Context context) {
        super(context);
        init(context);
    }

    public FoxBrowserLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(context);
    }

    public FoxBrowserLayout(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        init(context);
    }

    public void setOnBackClickListener(OnClickListener listener) {
        mClickListener = listener;
    }

    /**
     * Orientation must be vertical before the children are added so they stack as bars above and
     * below the WebView.
     */
    private void init(Context context) {
        mContext = context;
        setOrientation(VERTICAL);
        initControlBar(context);
    }

    /**
     * init controll bar
     */
    private void initControlBar(Context context) {
        // Everything runs in one try, so a failure leaves the views after it unassigned and is
        // only printed.
        try {
            // 初始化导航栏
            mBrowserControllerView = View.inflate(context, R.layout.fox_browser_controller, null);
            // Back first walks the WebView history; only when no history remains does the click go
            // to mClickListener, and with none set it does nothing.
            mGoBackBtn = (ImageButton) mBrowserControllerView.findViewById(R.id.browser_controller_back);
            mCloseBtn = (ImageButton) mBrowserControllerView.findViewById(R.id.browser_controller_close);


            mTextView = (TextView) mBrowserControllerView.findViewById(R.id.browser_controller_title);
            // Go Back
            mGoBackBtn.setOnClickListener(new OnClickListener() {

                @Override
                public void onClick(View v) {
                    if (canGoBack()) {
                        goBack();
                    } else {
                        if (mClickListener != null) {
                            mClickListener.onClick(v);
                        }
                    }

                }
            });
            //关闭按钮

            if (mCloseBtn != null) {

                // Close button visibility comes from JSON stored under "tuia_sdk_config" in shared
                // preferences; the button is shown only when that parses to a bean whose
                // isSupportClose is true.
                String sdkConfigStr = FoxBaseSPUtils.getInstance().getString("tuia_sdk_config", "");
                SDKConfigBean.DataBean sdkConfigBean = FoxBaseGsonUtil.GsonToBean(sdkConfigStr, SDKConfigBean.DataBean.class);


                if (sdkConfigBean != null && sdkConfigBean.isSupportClose()) {
                    mCloseBtn.setVisibility(View.VISIBLE);
                } else {
                    mCloseBtn.setVisibility(View.GONE);
                }

                mCloseBtn.setOnClickListener(new OnClickListener() {

                    @Override
                    public void onClick(View v) {
                        // The close button acts only when the host context is a FoxActivity;
                        // elsewhere a tap does nothing.
                        if (mContext != null && mContext instanceof FoxActivity) {
                            ((FoxActivity) mContext).finishPage();
                        }
                    }

                });
            }
            addView(mBrowserControllerView, LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);


            // 自定义进度条
            mProgressBar = (ProgressBar) View.inflate(context, R.layout.fox_progress_horizontal, null);
            // Progress runs from 0 to 100, matching the values WebChromeClient reports.
            mProgressBar.setMax(100);
            mProgressBar.setProgress(0);
            // COMPLEX_UNIT_PX returns the value unchanged, so mBarHeight 5 gives a 5 pixel bar on
            // every screen density, without dp scaling.
            int px = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_PX, mBarHeight, getResources().getDisplayMetrics());
            addView(mProgressBar, LayoutParams.MATCH_PARENT, px);

            // Called here so the WebView is added after the progress bar and before the download
            // bar.
            initWebview(context);

            // 初始化下载提示条
            mDownloadBar = View.inflate(context, R.layout.fox_browser_download, null);
            mTvTitle = (TextView) mDownloadBar.findViewById(R.id.tvTitle);
            mTvDesc = (TextView) mDownloadBar.findViewById(R.id.tvDesc);
            mTvOpen = (TextView) mDownloadBar.findViewById(R.id.tvOpen);
            mReClose = (RelativeLayout) mDownloadBar.findViewById(R.id.reClose);
            ivDownload = (FoxWebImageView) mDownloadBar.findViewById(R.id.ivDownload);

            // Tapping the bar runs dealClickAction(false): open the app if installed, else install
            // a finished download, else start the download.
            mDownloadBar.setOnClickListener(new OnClickListener() {

                @Override
                public void onClick(View v) {
                    dealClickAction(false);
                }
            });

            mReClose.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Hides the bar; with TYPE_CLOSE no description or button text changes.
                    setDownloadBar(TYPE_CLOSE, GONE);
                }
            });
            // The bar stays hidden until a download path calls setDownloadBar.
            mDownloadBar.setVisibility(GONE);

            addView(mDownloadBar, LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
        } catch (Exception e) {
            e.printStackTrace();
        }

    }

    /**
     * init webview
     */
    @SuppressLint({"SetJavaScriptEnabled", "JavascriptInterface"})
    private void initWebview(final Context context) {

        //初始化WebView
        mWebView = new FoxSdkWebView(context);

        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.KITKAT) {
        }

        //支持js
        mWebView.getSettings().setJavaScriptEnabled(true);
        //添加js交互
        mWebView.addJavascriptInterface(new TAHandler(), "TAHandler");
        // 取消滚动条
        mWebView.setScrollBarStyle(View.SCROLLBARS_INSIDE_OVERLAY);

        mWebView.getSettings().setDefaultTextEncodingName("UTF-8");
        // 不使用缓存
        mWebView.getSettings().setCacheMode(WebSettings.LOAD_NO_CACHE);
        // 设置是否显示缩放按钮
        mWebView.getSettings().setBuiltInZoomControls(false);
        mWebView.getSettings().setSupportMultipleWindows(true);
        // support <meta> tags (用于适应不同屏幕大小的屏幕的设置标签).
        mWebView.getSettings().setUseWideViewPort(true);

        mWebView.getSettings().setLoadWithOverviewMode(true);
        mWebView.getSettings().setSupportZoom(false);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            mWebView.getSettings().setSafeBrowsingEnabled(false); // 关闭安全浏览模式
        }

        mWebView.getSettings().setPluginState(android.webkit.WebSettings.PluginState.ON);
        mWebView.getSettings().setDomStorageEnabled(true);
        // Fixing text zoom at 100 keeps page font sizes independent of the system font-size
        // setting.
        mWebView.getSettings().setTextZoom(100);
        mWebView.getSettings().setLoadsImagesAutomatically(true);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1) {
            // Lets page media start without a user tap; the setting exists only from API 17, hence
            // the version check.
            mWebView.getSettings().setMediaPlaybackRequiresUserGesture(false);
        }
        // Every download link the page follows arrives in WebViewDownLoadListener rather than
        // leaving the WebView.
        mWebView.setDownloadListener(new WebViewDownLoadListener());
        // Height 0 with weight 1 gives the WebView all vertical space the three bars leave over.
        LayoutParams layoutParams = new LayoutParams(LayoutParams.MATCH_PARENT, 0, 1);

        addView(mWebView, layoutParams);

        mWebView.setWebChromeClient(new WebChromeClient() {


            @Override
            public void onProgressChanged(WebView view, int newProgress) {
                super.onProgressChanged(view, newProgress);
                try {
                    if (mProgressBar != null) {
                        // At 100 the bar hides; any lower value shows it again, so a new
                        // navigation brings the bar back.
                        if (newProgress == 100) {
                            mProgressBar.setVisibility(GONE);
                        } else {
                            mProgressBar.setVisibility(VISIBLE);
                            mProgressBar.setProgress(newProgress);
                        }
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        });

        mWebView.setWebViewClient(new WebViewClient() {

            @Override
            public void onPageStarted(WebView view, String url, Bitmap favicon) {
                super.onPageStarted(view, url, favicon);
                // Updated at start as well as finish, so getLoadUrl reflects a page still loading.
                mLoadUrl = url;
                mPageTrusted = TextUtils.equals(Uri.parse(url).getHost(), mHost);
            }

            @Override
            public void onPageFinished(WebView view, final String url) {
                super.onPageFinished(view, url);
                try {
                    mLoadUrl = url;
                    if (mWebView != null) {
                        // Titles of 9 or more characters show their first 7 plus "...", so
                        // "ABCDEFGHIJ" becomes "ABCDEFG..."; an 8 character title is shown whole,
                        // and an empty title leaves the previous text.
                        mTitle = mWebView.getTitle();
                        if (!TextUtils.isEmpty(mTitle)) {
                            if (mTitle.length() >= 9) {
                                if (mTextView != null) {
                                    mTextView.setText(mTitle.substring(0, 7) + "...");
                                }
                            } else {
                                if (mTextView != null) {
                                    mTextView.setText(mTitle);
                                }
                            }
                        }
                    }

                    // Pages whose URL contains "magicVideoSDK" hide the navigation bar; every
                    // other page shows it again.
                    if (!TextUtils.isEmpty(mLoadUrl) && mLoadUrl.contains("magicVideoSDK")) {
                        hideBrowserController();
                    } else {
                        showBrowserController();
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }

            // dealPackageName runs first on every navigation and handles a null or empty URL
            // itself, before the null check below.
            @TargetApi(23)
            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String url) {
                //链接跳转都会走这个方法
                try {

                    // 根据拼接id切换

                    dealPackageName(url);

                    if (url == null)
                        return false;

                    if (super.shouldOverrideUrlLoading(view, url))
                        return true;

                    // On API 26 and later, returning false lets the WebView load http and https
                    // links itself; earlier versions load them manually and consume the event, and
                    // any other scheme is handed to FoxBaseCommonUtils.startActivity.
                    if (url.startsWith("http:") || url.startsWith("https:")) {
                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                            return false;
                        } else {
                            if (mWebView != null) {
                                mWebView.loadUrl(url);
                            }

                            return true;
                        }

                    } else {
                        FoxBaseCommonUtils.startActivity(FoxBaseUtils.getApp(), Uri.parse(url));
                        return true;
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                    // If anything throws, the navigation is consumed and the WebView stays on the
                    // current page.
                    return true;
                }
            }

            @Override
            public void onReceivedSslError(WebView view, SslErrorHandler handler, SslError error) {
                // 证书校验失败时不继续加载
                handler.cancel();
            }

        });
    }

    /**
     * Sends the businessType code with mSlotId only when the slot id is set; codes used here are 2
     * when a download begins, 3 when it completes, 4 when install starts and 5 when the app is
     * found installed.
     */
    public void postDataCheck(int type) {
        if (!FoxBaseCommonUtils.isEmpty(mSlotId)) {
            FoxMaidianUtil.build(TYPE)
                    .set("businessType", type + "")
                    .set("slotId", mSlotId + "")
                    .postCheck();
        }
    }

    /**
     * Only two URL shapes change state: one fixed page fills a preset name, package and
     * styleControl 1; redirect URLs take "orderId" into mTuiaId and fetch the package info.
     */
    private void dealPackageName(String url) {

        if (!FoxBaseCommonUtils.isEmpty(url)) {

            if (url.contains("https://pages.example/render?id=NjExMA"))
            {
                mFoxPackageBaen.setApplicationName("test.apk");
                mFoxPackageBaen.setPackageName("com.selbevia.midunovel.demo");
                mFoxPackageBaen.setStyleControl(1);
            } else if (url.contains("/activity/redirect")) {
                mTuiaId = FoxBaseCommonUtils.getValueByName(url, "orderId");

                // The request is asynchronous, so mFoxPackageBaen changes only when it returns; a
                // download started in the meantime reads whatever bean was there before.
                OkGo.<String>get("https://api.example/advert/sdk/getSdkMsg?orderId=" + mTuiaId).execute(new StringCallback() {
                    @Override
                    public void onSuccess(Response<String> response) {
                        try {

                            // An empty body, a parse failure, an exception or a network error all
                            // leave mFoxPackageBaen null, which the rest of the class treats as
                            // default labels and a visible bar.
                            if (response == null || FoxBaseCommonUtils.isEmpty(response.body())) {
                                mFoxPackageBaen = null;
                                return;
                            }

                            FoxPackageBaen foxPackageBaen = FoxGsonUtil.GsonToBean((response.body()), FoxPackageBaen.class);

                            if (foxPackageBaen != null) {
                                mFoxPackageBaen = foxPackageBaen;
                            } else {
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
     * Exposed to every page under the name "TAHandler"; all methods except close return silently
     * unless the current page's host equals the host passed to loadUrl.
     */
    public class TAHandler {
        @JavascriptInterface
        public void reward(String data) {
            if (!mPageTrusted) {
                return;
            }
            mData = data;
        }

        @JavascriptInterface
        public void close() {
            // The activity must be finished on the UI thread, so close posts there; a FoxActivity
            // not yet finishing uses finishPage, anything else gets a plain finish.
            if (mContext == null) {
                return;
            }
            ((Activity) mContext).runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    if (mContext instanceof FoxActivity && !(((FoxActivity) mContext).isFinishing())) {
                        ((FoxActivity) mContext).finishPage();
                    } else {
                        ((Activity) mContext).finish();
                    }
                }
            });
        }

        @JavascriptInterface
        public void getAppInfo(String info) {
            if (!mPageTrusted) {
                return;
            }
            PopLayerDownloadManage.getInstance(mContext, mWebView, mSlotId).getAppInfo(info);
        }

        /**
         * 处理h5下载
         */
        @JavascriptInterface
        public void dealH5Download(String imgAddress) {
            if (!mPageTrusted) {
                return;
            }
            PopLayerDownloadManage.getInstance(mContext, mWebView, mSlotId).dealCommonDownload(imgAddress);
        }

        @JavascriptInterface
        public void toOpenApp() {
            if (!mPageTrusted) {
                return;
            }
            // Both toOpenApp and toInstallApp here pass the manager's stored download URL to its
            // dealCommonDownload; neither calls this class's private toOpenApp or toInstallApp.
            PopLayerDownloadManage.getInstance(mContext, mWebView, mSlotId).dealCommonDownload(PopLayerDownloadManage.getDownloadUrl());
        }

        @JavascriptInterface
        public void toInstallApp() {
            if (!mPageTrusted) {
                return;
            }
            PopLayerDownloadManage.getInstance(mContext, mWebView, mSlotId).dealCommonDownload(PopLayerDownloadManage.getDownloadUrl());
        }
    }

    private class WebViewDownLoadListener implements DownloadListener {
        @Override
        public void onDownloadStart(String url, String userAgent, String contentDisposition, String mimetype, long contentLength) {
            // When isNewDownloadType is true the URL goes only to the external listener; otherwise
            // this class downloads it itself.
            if (isNewDownloadType) {
                // 新方式调用
                dealNewDownload(url);

            } else {
                // 老的方式处理
                dealCommonDownload(url);
            }


        }
    }

    /**
     * mHost must be set before loading because onPageStarted compares every page against it; pages
     * reached by the manual mWebView.loadUrl in shouldOverrideUrlLoading keep the earlier host.
     */
    public void loadUrl(String url) {
        mHost = Uri.parse(url).getHost();
        mWebView.loadUrl(url);
    }

    public boolean canGoBack() {
        return (null != mWebView ? mWebView.canGoBack() : false);
    }

    public boolean canGoForward() {
        return (null != mWebView ? mWebView.canGoForward() : false);
    }

    public void goBack() {
        if (null != mWebView) {
            // The download bar belongs to the page being left, so it is hidden before going back.
            mDownloadBar.setVisibility(GONE);
            mWebView.goBack();
        }
    }

    public void goForward() {
        if (null != mWebView) {
            mWebView.goForward();
        }
    }

    public WebView getWebView() {
        return (mWebView != null ? mWebView : null);
    }

    /**
     * 隐藏导航控制栏
     */
    public void hideBrowserController() {
        if (null != mBrowserControllerView) {
            mBrowserControllerView.setVisibility(View.GONE);
        }
    }

    /**
     * 显示导航控制栏
     */
    public void showBrowserController() {
        if (null != mBrowserControllerView) {
            mBrowserControllerView.setVisibility(View.VISIBLE);
        }
    }


    public void setWebDownloadListener(WebDownloadListener listener) {
        this.downloadListener = listener;
    }

    /**
     * 交给外部设置的下载监听处理
     */
    private void dealNewDownload(String url) {
        // With no listener set, the download request is dropped.
        if (downloadListener != null) {
            downloadListener.download(url);
        }
    }

    /**
     * 处理下载，安装，打开的监听
     */
    private void dealCommonDownload(final String url) {

        // Order matters: the events and mDownloadUrl are recorded and the bar shown before
        // checking for an already finished file, so a repeat click still reports and updates the
        // bar.
        try {
            if (FoxBaseCommonUtils.isEmpty(url)) {
                return;
            } else {
                FoxMaidianUtil.build(TYPE)
                        .set("jihuo_type", SUB_TYPE_DOWNLOAD + "")
                        .set("tuia_id", mTuiaId + "")
                        .set("sub_type", SUB_TYPE_DOWNLOAD + "")
                        .post();
            }

            postDataCheck(2);

            mDownloadUrl = url;

            setDownloadBar(FoxBrowserLayout.TYPE_DOWNLOAD, VISIBLE);

            if (!toInstallApp(url)) {

                // The file is saved as "<md5>.apk" in the "tm" download directory; completion
                // renames it to "<md5>tm.apk", and only that name counts as installable, so a
                // partial file is never offered for install.
                commonTask = new DownloadTask.Builder(url, FoxBaseCommonUtils.getDownLoadPath("tm"),
                        FoxBaseEncryptUtils.encryptMD5ToString(url) + ".apk")
                        .setMinIntervalMillisCallbackProcess(30)
                        .setPassIfAlreadyCompleted(false)
                        .setAutoCallbackToUIThread(true)
                        .setConnectionCount(3)
                        .setMinIntervalMillisCallbackProcess(300)
                        .build();

                // Tag key 1 carries the same URL MD5 used in the file names.
                commonTask.addTag(1, FoxBaseEncryptUtils.encryptMD5ToString(url));

                // If a task for the same download is already RUNNING, only a "下载中..." toast is
                // shown instead of enqueuing a second one.
                if (StatusUtil.getStatus(commonTask) != StatusUtil.Status.RUNNING) {

                    commonTask.enqueue(new DownloadListener1() {
                        @Override
                        public void taskStart(@NonNull DownloadTask task, @NonNull Listener1Assist.Listener1Model model) {
                            try {
                                // Each callback stops once the host activity is finishing, so no
                                // views or notifications are touched after the page is left.
                                if (mContext == null || (mContext != null && (mContext instanceof Activity) && ((Activity) mContext).isFinishing())) {
                                    return;
                                }
                                callDownload(url, 0, 0, TYPE_DOWNLOAD_START, SUB_TYPE_DOWNLOAD);

                                // The start toast appears only for styleControl 1, not for 0,
                                // other values or a null bean.
                                if (mFoxPackageBaen != null && mFoxPackageBaen.getStyleControl() == 1) {

                                    FoxBaseToastUtils.showShort("开始下载");
                                }

                            } catch (Exception e) {
                                e.printStackTrace();
                            }
                        }

                        @Override
                        public void retry(@NonNull DownloadTask task, @NonNull ResumeFailedCause cause) {

                        }

                        @Override
                        public void connected(@NonNull DownloadTask task, int blockCount, long currentOffset, long totalLength) {

                        }

                        @Override
                        public void progress(@NonNull DownloadTask task, long currentOffset, long totalLength) {

                            try {
                                if (mContext == null || (mContext instanceof Activity && ((Activity) mContext).isFinishing())) {
                                    return;
                                }
                                // 更新进度条
                                callDownload(url, currentOffset, totalLength, TYPE_DOWNLOAD, SUB_TYPE_DOWNLOAD);

                                // An unknown total length skips the notification, which also keeps
                                // the percentage below from dividing by zero.
                                if (totalLength <= 0) {
                                    return;
                                }

                                // Example: 3 MB of 12 MB gives 3 * 100 / 12 = 25 percent in
                                // progress notification "1"; styleControl 0 suppresses it, and a
                                // null bean labels it "福利".
                                if (mFoxPackageBaen != null && mFoxPackageBaen.getStyleControl() == 0) {
                                    return;
                                }

                                FoxCommonUtils.showChannel1Notification(mContext, "1",
                                        mFoxPackageBaen != null ? mFoxPackageBaen.getApplicationName() : "福利", "下载中...",
                                        mFoxPackageBaen != null ? mFoxPackageBaen.getPackageName() : "", (int) (currentOffset * 100 / totalLength), null, mTuiaId);


                            } catch (Exception e) {

                            }
                        }

                        @Override
                        public void taskEnd(@NonNull DownloadTask task, @NonNull EndCause cause, @Nullable Exception realCause, @NonNull Listener1Assist.Listener1Model model) {
                            try {

                                if (mContext == null || (mContext instanceof Activity && ((Activity) mContext).isFinishing())) {
                                    return;
                                }

                                // The progress notification "1" is cleared before any final
                                // notification "0" is posted.
                                if (task != null)
                                    task.cancel();

                                FoxCommonUtils.cancelNotify(mContext, "1");

                                if (cause == null) return;

                                // SAME_TASK_BUSY means an identical task is already running and
                                // will report its own end, so nothing is shown here.
                                if (cause.name().contains(EndCause.SAME_TASK_BUSY.name())) {

                                    return;
                                }

                                // TYPE_DOWNLOAD_ERROR has an empty case in callDownload, so the
                                // bar keeps its last text; end causes other than error and
                                // completion do nothing.
                                if (cause.name().contains(EndCause.ERROR.name())) {
                                    callDownload(url, 0, 0, TYPE_DOWNLOAD_ERROR, SUB_TYPE_DOWNLOAD);
                                } else if (cause.name().contains(EndCause.COMPLETED.name())) {
                                    postDataCheck(3);
                                    callDownload(url, 100, 100, TYPE_DOWNLOAD_COMPLETE, SUB_TYPE_INSTALL);
                                    File apkFile = FoxBaseCommonUtils.checkFileExit("tm", FoxBaseEncryptUtils.encryptMD5ToString(url) + ".apk");
                                    if (apkFile != null && apkFile.exists()) {

                                        //======下载完成,对文件重命名
                                        boolean isRenameSuccess = FoxBaseFileUtils.rename(apkFile, FoxBaseEncryptUtils.encryptMD5ToString(url) + "tm.apk");
                                        // Only when the renamed file is found are code 4, the bar
                                        // and the installer triggered; a rename that reports
                                        // success but leaves no file does nothing further.
                                        if (isRenameSuccess) {
                                            File apkCompleteFile = FoxBaseCommonUtils.checkFileExit("tm", FoxBaseEncryptUtils.encryptMD5ToString(url) + "tm.apk");

                                            if (apkCompleteFile != null && apkCompleteFile.exists()) {

                                                postDataCheck(4);

                                                //=====重命名成功，打开下载完成之后的文件
                                                setDownloadBar(FoxBrowserLayout.TYPE_DOWNLOAD_COMPLETE, VISIBLE);

                                                // The installer opens before the notification is
                                                // posted, so it appears even when styleControl 0
                                                // suppresses the notification.
                                                FoxBaseAppUtil.openFile(FoxBaseUtils.getApp(), apkCompleteFile);

                                                if (mFoxPackageBaen != null && !FoxBaseCommonUtils.isEmpty(mFoxPackageBaen.getPackageName())) {

                                                    if (mFoxPackageBaen == null || mFoxPackageBaen.getStyleControl() != 0) {
                                                        FoxCommonUtils.showChannel1Notification(mContext, "0", mFoxPackageBaen != null ? mFoxPackageBaen.getApplicationName() : "福利", "点击安装", mFoxPackageBaen.getPackageName(), 100, apkCompleteFile, mTuiaId);
                                                    }
                                                } else {
                                                    if (mFoxPackageBaen != null && mFoxPackageBaen.getStyleControl() == 0) {
                                                        return;
                                                    } else {
                                                        FoxCommonUtils.showChannel1Notification(mContext, "0", mFoxPackageBaen != null ? mFoxPackageBaen.getApplicationName() : "福利", "点击安装", "", 100, apkCompleteFile, mTuiaId);
                                                    }
                                                }
                                            }
                                        } else {
                                            // With a failed rename the installer opens the
                                            // "<md5>.apk" file, but toInstallApp looks only for
                                            // "<md5>tm.apk", so a later tap on the bar downloads
                                            // again.
                                            postDataCheck(4);
                                            //=====重命名失败,打开已经下载完成的文件
                                            setDownloadBar(FoxBrowserLayout.TYPE_DOWNLOAD_COMPLETE, VISIBLE);

                                            FoxBaseAppUtil.openFile(FoxBaseUtils.getApp(), apkFile);


                                            if (mFoxPackageBaen != null && !FoxBaseCommonUtils.isEmpty(mFoxPackageBaen.getPackageName())) {
                                                if (mFoxPackageBaen == null || mFoxPackageBaen.getStyleControl() != 0) {
                                                    FoxCommonUtils.showChannel1Notification(mContext, "0", mFoxPackageBaen != null ? mFoxPackageBaen.getApplicationName() : "福利", "点击安装", mFoxPackageBaen.getPackageName(), 100, apkFile, mTuiaId);
                                                }
                                            } else {
                                                if (mFoxPackageBaen != null && mFoxPackageBaen.getStyleControl() == 0) {
                                                    return;
                                                } else {
                                                    FoxCommonUtils.showChannel1Notification(mContext, "0", mFoxPackageBaen != null ? mFoxPackageBaen.getApplicationName() : "福利", "点击安装", "", 100, apkFile, mTuiaId);
                                                }
                                            }
                                        }
                                    }
                                }
                            } catch (Exception e) {
                                e.printStackTrace();
                            }
                        }
                    });
                } else {
                    FoxBaseToastUtils.showShort("下载中...");
                }
            } else {
                // toInstallApp has already posted the events and opened the installer for the
                // finished file, so only the bar state is updated here.
                setDownloadBar(FoxBrowserLayout.TYPE_DOWNLOAD_COMPLETE, VISIBLE);
                return;
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

    }

    /**
     * Only TYPE_DOWNLOAD changes any view; every other type is accepted and ignored.
     */
    private void callDownload(String url, long currentOffset, long totalLength, int type, int subType) {
        try {

            switch (type) {
                case TYPE_DOWNLOAD_START:
                    break;
                case TYPE_DOWNLOAD:
                    // An unknown total or an offset past the total shows "下载中" without a
                    // percentage.
                    if (totalLength <= 0 || (currentOffset > totalLength)) {
                        mTvOpen.setText("下载中");
                        return;
                    }
                    // Example: 1 of 3 bytes gives 33.33, which "%.0f" rounds to "33", showing "下载中
                    // 33%"; Locale.CHINA keeps the number format fixed regardless of device
                    // locale.
                    float percent = (currentOffset * 100.00F / totalLength);
                    String result = String.format(Locale.CHINA, "%.0f", percent);
                    if (mTvOpen != null) {
                        mTvOpen.setText(String.format("下载中 %s%%", result));
                    }

                    if (mTvDesc != null) {
                        mTvDesc.setText(String.format("下载安装领取新手奖励"));

                    }
                    break;
                case TYPE_DOWNLOAD_COMPLETE:
                    break;
                case TYPE_INSTALL:

                    break;
                case TYPE_OPEN:

                    break;
                case TYPE_DOWNLOAD_ERROR:

                    break;
                default:
                    break;
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * 打开应用
     */
    private boolean toOpenApp() {
        // Succeeds only with a live Activity and a package name that is already installed; it then
        // notifies, posts an open event and launches the app, and returns false in every other
        // case so the caller can try install next.
        if (mContext != null && (mContext instanceof Activity) && !((Activity) mContext).isFinishing() && mFoxPackageBaen != null && !FoxBaseCommonUtils.isEmpty(mFoxPackageBaen.getPackageName()) && (FoxBaseAppUtil.isAppInstall(mContext, mFoxPackageBaen.getPackageName()))) {

            if (mFoxPackageBaen == null || mFoxPackageBaen.getStyleControl() != 0) {
                FoxCommonUtils.showChannel1Notification(mContext, "0", mFoxPackageBaen != null ? mFoxPackageBaen.getApplicationName() : "福利", "点击打开", mFoxPackageBaen != null ? mFoxPackageBaen.getPackageName() : "", 100, null, mTuiaId);
            }
            FoxMaidianUtil.build(TYPE)
                    .set("jihuo_type", SUB_TYPE_DOWNLOAD + "")
                    .set("tuia_id", mTuiaId + "")
                    .set("sub_type", SUB_TYPE_OPEN + "")
                    .post();
            FoxBaseAppUtil.openOtherApp(mContext, mFoxPackageBaen.getPackageName());
            return true;
        } else {
            return false;
        }
    }

    /**
     * 安装应用
     */
    private boolean toInstallApp(String url) {

        // A non-Activity context, a finishing activity or an empty URL returns false without
        // checking the disk.
        if (mContext != null && (mContext instanceof Activity) && !((Activity) mContext).isFinishing() && !FoxBaseCommonUtils.isEmpty(url)) {
            File file = FoxBaseCommonUtils.checkFileExit("tm", FoxBaseEncryptUtils.encryptMD5ToString(url) + "tm.apk");
            if (file != null && file.exists()) {
                if (mFoxPackageBaen == null || mFoxPackageBaen.getStyleControl() != 0) {
                    FoxCommonUtils.showChannel1Notification(mContext, "0", mFoxPackageBaen != null ? mFoxPackageBaen.getApplicationName() : "福利", "点击安装", mFoxPackageBaen != null ? mFoxPackageBaen.getPackageName() : "", 100, file, mTuiaId);
                }
                FoxMaidianUtil.build(TYPE)
                        .set("jihuo_type", SUB_TYPE_DOWNLOAD + "")
                        .set("tuia_id", mTuiaId + "")
                        .set("sub_type", SUB_TYPE_INSTALL + "")
                        .post();

                // Code 4 is posted each time an existing file is handed to the installer, not only
                // on first install.
                postDataCheck(4);

                FoxBaseAppUtil.openFile(mContext, file);
                return true;
            } else {
                return false;
            }
        }
        return false;
    }

    /**
     * 处理点击事件
     *
     * @param downloadComplete 是否是下载完成之后的事件
     *                         <p>
     *                         step1 判断是否是下载完成事件
     *                         step2 判断是否安装了该App
     *                         setp3 如果安装了直接进入该App
     *                         setp4 如果没有安装 判断是否下载了该App
     *                         setp5 如果没有下载直接下载，如果下载完成了直接安装
     */
    public void dealClickAction(boolean downloadComplete) {
        // With downloadComplete true, only the bar and notification are updated and nothing is
        // launched; with false, a tap tries open, then install, then download, stopping at the
        // first that succeeds.
        try {
            if (downloadComplete) {

                if (mFoxPackageBaen != null && !FoxBaseCommonUtils.isEmpty(mFoxPackageBaen.getPackageName()) && (FoxBaseAppUtil.isAppInstall(mContext, mFoxPackageBaen.getPackageName()))) {
                    postDataCheck(5);
                    if (isShowDownloadBar)
                        setDownloadBar(FoxBrowserLayout.TYPE_OPEN, VISIBLE);
                    callDownload(mDownloadUrl, 0, 0, TYPE_OPEN, SUB_TYPE_INSTALL);

                    if (mFoxPackageBaen != null && mFoxPackageBaen.getStyleControl() == 0) {
                        return;
                    } else {
                        FoxCommonUtils.showChannel1Notification(mContext, "0", mFoxPackageBaen != null ? mFoxPackageBaen.getApplicationName() : "福利", "点击打开", mFoxPackageBaen != null ? mFoxPackageBaen.getPackageName() : "", 100, null, mTuiaId);
                        return;
                    }
                } else {

                    // With no download URL known, nothing happens in this branch.
                    if (!FoxBaseCommonUtils.isEmpty(mDownloadUrl)) {

                        File file = FoxBaseCommonUtils.checkFileExit("tm", FoxBaseEncryptUtils.encryptMD5ToString(mDownloadUrl) + "tm.apk");
                        if (file != null && file.exists()) {
                            if (isShowDownloadBar)
                                setDownloadBar(FoxBrowserLayout.TYPE_INSTALL, VISIBLE);
                            callDownload(mDownloadUrl, 0, 0, TYPE_INSTALL, SUB_TYPE_INSTALL);

                            if (mFoxPackageBaen != null && mFoxPackageBaen.getStyleControl() == 0) {
                                return;
                            } else {
                                FoxCommonUtils.showChannel1Notification(mContext, "0", mFoxPackageBaen != null ? mFoxPackageBaen.getApplicationName() : "福利", "点击安装", mFoxPackageBaen != null ? mFoxPackageBaen.getPackageName() : "", 100, file, mTuiaId);
                                return;
                            }
                        } else {
                            // No finished file: the bar is set to the downloading state but no
                            // download is started here.
                            setDownloadBar(FoxBrowserLayout.TYPE_DOWNLOAD, VISIBLE);
                        }
                    } else {
                        return;
                    }
                }

            } else {
                if (toOpenApp()) {
                    return;
                }
                if (toInstallApp(mDownloadUrl)) {
                    return;
                }
                dealCommonDownload(mDownloadUrl);
            }

        } catch (Exception e) {
            e.printStackTrace();
        }
    }


    /**
     * 主线程修改状态
     *
     * @param type
     */
    @MainThread
    public void setDownloadBar(int type, int downloadBarVisible) {
        // No context means no bar change at all; styleControl 0 forces the bar GONE whatever
        // visibility was asked for, and skips the icon and texts.
        try {

            if (mContext == null)
                return;

            if (mFoxPackageBaen != null) {
                if (mFoxPackageBaen.getStyleControl() == 0) {
                    mDownloadBar.setVisibility(GONE);
                    return;
                } else {
                    mDownloadBar.setVisibility(downloadBarVisible);
                }
            } else {
                mDownloadBar.setVisibility(downloadBarVisible);
            }

            if (mFoxPackageBaen != null && !FoxBaseCommonUtils.isEmpty(mFoxPackageBaen.getAppIconUri())) {
                if (!mFoxPackageBaen.getAppIconUri().startsWith("http")) {
                    ivDownload.setImageUrl("http:" + mFoxPackageBaen.getAppIconUri(), R.drawable.fox_download);
                } else {
                    ivDownload.setImageUrl(mFoxPackageBaen.getAppIconUri(), R.drawable.fox_download);
                }
            } else {
                ivDownload.setBackgroundResource(R.drawable.fox_download);
            }

            if (mTvTitle != null)
                mTvTitle.setText(mFoxPackageBaen != null && !FoxBaseCommonUtils.isEmpty(mFoxPackageBaen.getApplicationName()) ? mFoxPackageBaen.getApplicationName() : "fuli.apk");

            if (mTvDesc != null) {
                // TYPE_DOWNLOAD_START, TYPE_DOWNLOAD_ERROR and TYPE_CLOSE leave the description
                // unchanged.
                switch (type) {
                    case FoxBrowserLayout.TYPE_DOWNLOAD_START:

                        break;
                    case FoxBrowserLayout.TYPE_DOWNLOAD:
                        mTvDesc.setText("下载中");

                        break;
                    case FoxBrowserLayout.TYPE_DOWNLOAD_COMPLETE:
                        mTvDesc.setText("下载完成");

                        break;
                    case FoxBrowserLayout.TYPE_INSTALL:
                        mTvDesc.setText("点击安装领取福利");

                        break;
                    case FoxBrowserLayout.TYPE_OPEN:
                        mTvDesc.setText("点击打开领取福利");
                        break;
                    case FoxBrowserLayout.TYPE_DOWNLOAD_ERROR:
                        break;
                }
            }


            // The button text follows the same states; both complete and install show "安装".
            if (mTvOpen != null)

                switch (type) {
                    case FoxBrowserLayout.TYPE_DOWNLOAD_START:

                        break;
                    case FoxBrowserLayout.TYPE_DOWNLOAD:
                        mTvOpen.setText("下载中");

                        break;
                    case FoxBrowserLayout.TYPE_DOWNLOAD_COMPLETE:
                        mTvOpen.setText("安装");

                        break;
                    case FoxBrowserLayout.TYPE_INSTALL:
                        mTvOpen.setText("安装");

                        break;
                    case FoxBrowserLayout.TYPE_OPEN:
                        mTvOpen.setText("打开");
                        break;
                    case FoxBrowserLayout.TYPE_DOWNLOAD_ERROR:
                        break;
                }

        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * 网页下载回调
     */
    public interface WebDownloadListener {
        /**
         * Receives the raw download URL whenever isNewDownloadType is true; this class takes no
         * further part in that download.
         */
        void download(String url);
    }

    /**
     * Destroy
     */
    public void destroy() {
        if (mWebView != null) {
            // The page is replaced by an empty document and its history cleared, then the WebView
            // is removed from its parent before destroy; clearing mWebView makes later calls such
            // as canGoBack return false and a second destroy a no-op.
            mWebView.loadDataWithBaseURL(null, "", "text/html", "utf-8", null);
            mWebView.clearHistory();
            ((ViewGroup) mWebView.getParent()).removeView(mWebView);
            mWebView.destroy();
            mWebView = null;

            // PopLayerDownloadManage is released only when a WebView existed, so it is not
            // released when initialization never created one.
            PopLayerDownloadManage.destroy();
        }
    }
}
