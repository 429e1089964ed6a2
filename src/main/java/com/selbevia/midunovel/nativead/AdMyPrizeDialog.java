package com.selbevia.midunovel.nativead;

import android.app.Activity;
import android.graphics.Color;
import android.net.http.SslError;
import android.os.Build;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.view.Gravity;
import android.view.View;
import android.webkit.DownloadListener;
import android.webkit.SslErrorHandler;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.selbevia.midunovel.base.util.FoxBaseAppUtil;
import com.selbevia.midunovel.base.util.FoxBaseBarUtils;
import com.selbevia.midunovel.base.util.FoxBaseCommonUtils;
import com.selbevia.midunovel.base.util.FoxBaseEncryptUtils;
import com.selbevia.midunovel.base.util.FoxBaseScreenUtils;
import com.selbevia.midunovel.base.util.FoxBaseUtils;
import com.selbevia.midunovel.nativead.listener.TmDownloadListener;
import com.selbevia.midunovel.nativead.util.TuiaUtil;
import com.selbevia.midunovel.base.util.xpopup.impl.FullScreenPopupView;
import com.liulishuo.okdownload.DownloadTask;
import com.liulishuo.okdownload.core.cause.EndCause;

import java.io.File;
import java.util.Locale;

/**
 * 我的红包弹框
 */
class AdMyPrizeDialog extends FullScreenPopupView implements TmDownloadListener {

    private static String TAG = AdMyPrizeDialog.class.getSimpleName();
    private Activity mActivity;
    private String mDownloadUrl;//下载地址

    protected AdMyPrizeDialog(@NonNull Activity context) {
        super(context);
        this.mActivity = context;
        // Views are looked up here rather than in onCreate, so every field below is filled in as
        // soon as construction ends.
        initView();
    }

    @Override
    protected int getImplLayoutId() {
        return R.layout.fox_tuia_myprize_dialog;
    }

    RelativeLayout reDownload;
    RelativeLayout reClose;
    TextView tvOpen;
    TextView tvTitle;
    TextView tvDesc;

    /**
     * 加载网址
     *
     * @param url
     */
    public void loadUrl(String url) {
        // The null check guards against a layout that has no ad_webView view, in which case the
        // call does nothing.
        if (mAdWebView != null) {
            mAdWebView.loadUrl(url);
        }
    }

    WebView mAdWebView;//内置webview

    public WebView getAdWebView() {
        return mAdWebView;
    }

    /**
     * 对外提供返回按钮 用于隐藏或显示
     */
    ImageView mBack;

    @Override
    protected void onCreate() {
        super.onCreate();
    }

    private void initView() {
        reDownload = findViewById(R.id.reDownload);
        reClose = findViewById(R.id.reClose);
        tvOpen = findViewById(R.id.tvOpen);
        tvTitle = findViewById(R.id.tvTitle);
        tvDesc = findViewById(R.id.tvDesc);


        mAdWebView = findViewById(R.id.ad_webView);
        mAdWebView.setWebChromeClient(new WebChromeClient());
        // The SSL handler cancels the load on any certificate error. The page-finished hook closes
        // the popup when Ad.BLANK_URL finishes loading, which is the back button's signal to
        // close. The try block also catches a null url, because url.equals would throw on it.
        mAdWebView.setWebViewClient(new WebViewClient() {
            @Override
            public void onReceivedSslError(WebView view, SslErrorHandler handler, SslError error) {
                //证书错误时不继续加载
                handler.cancel();
            }


            @Override
            public void onPageFinished(WebView view, String url) {
                try {
                    if (url.equals(Ad.BLANK_URL)) {
                        if (isShow()) {
                            dismiss();
                        }
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
                super.onPageFinished(view, url);
            }
        });
        initConfig(mAdWebView);
        mBack = findViewById(R.id.iv_back);
        mBack.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                // With page history, back() hides the download bar and goes one page back. Without
                // history, the view loads the blank page and clears its history so the next open
                // starts fresh. It then dismisses; the isShow check in onPageFinished stops the
                // later blank-page callback from dismissing a second time.
                if (mAdWebView.canGoBack()) {
                    back();
                } else {
                    mAdWebView.loadUrl(Ad.BLANK_URL);
                    mAdWebView.clearHistory();
                    dismiss();
                }
            }
        });

        // Sizes the WebView to a portrait-shaped column. In portrait it takes the full short side
        // and the long side minus the status bar, and also minus the nav bar if that is visible.
        // Example: a 1080x2340 screen with a 80px status bar and a 130px visible nav bar gives a
        // height of 2340-80-130=2130. The cast holds because the view sits in a FrameLayout.
        FrameLayout.LayoutParams layoutParams = (FrameLayout.LayoutParams) mAdWebView.getLayoutParams();
        if (FoxBaseScreenUtils.isPortrait()) {
            layoutParams.width = TuiaUtil.getScreenShortSide();
            if (FoxBaseBarUtils.isSupportNavBar() && FoxBaseBarUtils.isNavBarVisible((Activity) getContext())) {
                layoutParams.height = TuiaUtil.getScreenLongSide() - FoxBaseBarUtils.getStatusBarHeight() - FoxBaseBarUtils.getNavBarHeight();
            } else {
                layoutParams.height = TuiaUtil.getScreenLongSide() - FoxBaseBarUtils.getStatusBarHeight();
            }
            layoutParams.topMargin = FoxBaseBarUtils.getStatusBarHeight();
            layoutParams.gravity = Gravity.TOP;
        } else {
            layoutParams.height = TuiaUtil.getScreenShortSide() -FoxBaseBarUtils.getStatusBarHeight();

            if (FoxBaseBarUtils.isSupportNavBar()) {
                float ratio = (float) (TuiaUtil.getScreenLongSide() - FoxBaseBarUtils.getNavBarHeight()) / TuiaUtil.getScreenShortSide();
                layoutParams.width = (int) ((TuiaUtil.getScreenShortSide() - FoxBaseBarUtils.getNavBarHeight()) / ratio);
            } else {
                float ratio = (float) TuiaUtil.getScreenLongSide() / TuiaUtil.getScreenShortSide();
                layoutParams.width = (int) (TuiaUtil.getScreenShortSide() / ratio);
            }
            layoutParams.topMargin = FoxBaseBarUtils.getStatusBarHeight();
            layoutParams.gravity = Gravity.CENTER_HORIZONTAL;
        }
        mAdWebView.setLayoutParams(layoutParams);
        if (reDownload != null) {
            // The bar starts hidden and appears only once a download is set up in taskInit or
            // taskStart.
            reDownload.setVisibility(GONE);
        }
        // The close control hides only the download bar; the popup itself stays open.
        reClose.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                if (reDownload != null) {
                    reDownload.setVisibility(GONE);
                }
            }
        });
        if (reDownload != null) {
            reDownload.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (mAdWebView == null) {
                        return;
                    }
                    if (toInstallApp(mDownloadUrl)) { //为false时说明文件不存在
                        return;
                    }
                    //文件不存在时下载
                    toDownload(mDownloadUrl);
                }
            });
        }
    }

    /**
     * The layer type is set on the dialog view, not on the WebView: hardware on KitKat and later,
     * software below it. The background is fully transparent so the popup's own layout shows
     * through. Pages get JavaScript, DOM storage, database storage, file and content access, and
     * popup windows. Every load bypasses the HTTP cache, and media needs a user gesture before it
     * plays.
     */
    public void initConfig(WebView webView) {
        //打开硬件加速
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
            setLayerType(View.LAYER_TYPE_HARDWARE, null);
        } else {
            setLayerType(View.LAYER_TYPE_SOFTWARE, null);
        }
        //背景色
        webView.setBackgroundColor(Color.argb(0, 0, 0, 0));

        WebSettings webSettings = webView.getSettings();
        //javascript
        webSettings.setJavaScriptEnabled(true);
        webSettings.setRenderPriority(WebSettings.RenderPriority.HIGH);
        //定位
        webSettings.setGeolocationEnabled(false);
        webSettings.setSupportZoom(false);
        webSettings.setLoadWithOverviewMode(true);
        webSettings.setBuiltInZoomControls(false);
        webSettings.setUseWideViewPort(false);
        webSettings.setSupportMultipleWindows(true);
        webSettings.supportMultipleWindows();
        webSettings.setLayoutAlgorithm(WebSettings.LayoutAlgorithm.SINGLE_COLUMN);
        webSettings.setBlockNetworkImage(false);
        webSettings.setLoadsImagesAutomatically(true);
        //允许文件访问
        webSettings.setAllowFileAccess(true);
        webSettings.setPluginState(WebSettings.PluginState.ON);
        webSettings.setJavaScriptCanOpenWindowsAutomatically(true);
        webSettings.setAllowContentAccess(true);
        webSettings.setTextZoom(100);
        //开启 DOM storage API 功能
        webSettings.setDomStorageEnabled(true);
        //不使用缓存
        webSettings.setCacheMode(WebSettings.LOAD_NO_CACHE);
        webSettings.setDatabaseEnabled(true);
        webSettings.setDomStorageEnabled(true);
        webSettings.setAppCacheEnabled(true);
        if (Build.VERSION.SDK_INT > Build.VERSION_CODES.JELLY_BEAN_MR1) {
            webSettings.setMediaPlaybackRequiresUserGesture(true);//播放音乐需要用户手势触发
        }
        //支持https和http混合加载
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            webSettings.setMixedContentMode(WebSettings.MIXED_CONTENT_COMPATIBILITY_MODE);
        }
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
        }
        webView.setDownloadListener(new DownloadListener() {
            @Override
            public void onDownloadStart(String url, String userAgent, String contentDisposition, String mimeType, long contentLength) {//方法中进行下载apk
                toDownload(url);
            }
        });
    }
    //远程下载
    private void toDownload(String url) {
        // The URL is stored before the download begins, so a tap on the bar after a failure
        // retries the same URL.
        mDownloadUrl = url;
        TuiaUtil.downloadAndInstall(mActivity, url, AdMyPrizeDialog.this);
    }

    /**
     * resetDownloadBar(true) runs before navigating, so the bar for a download started on the
     * current page does not stay on screen over the previous page.
     */
    private void back() {
        resetDownloadBar(true);//隐藏reDownload
        if (mAdWebView != null) {
            if (mAdWebView.canGoBack()) {
                mAdWebView.goBack();
            }
        }
    }

    /**
     * 安装app
     *
     * @param url
     * @return
     */
    private boolean toInstallApp(String url) {
        if (!FoxBaseCommonUtils.isEmpty(url)) {
            // The cache file name is the MD5 string of the URL followed by CACHE_NAME and ".apk",
            // looked up in the CACHE_NAME folder. The same URL always maps to the same file, so
            // the lookup only finds an APK saved under exactly this name.
            String fileName = FoxBaseEncryptUtils.encryptMD5ToString(url) + AdConstants.CACHE_NAME;
            File file = FoxBaseCommonUtils.checkFileExit(AdConstants.CACHE_NAME, fileName + ".apk");
            if (file != null && file.exists()) {
                FoxBaseAppUtil.openFile(FoxBaseUtils.getApp(), file);
                return true;
            }
            return false;
        } else {
            return false;
        }
    }

    /**
     * Called when a download task is set up. It shows the bar if it is hidden and leaves it alone
     * if it is already visible.
     */
    @Override
    public void taskInit(String url) {
        //显示下载栏
        resetDownloadBar(false);
    }

    @Override
    public void taskStart(@NonNull DownloadTask task) {
        try {
            if (reDownload != null) {
                reDownload.setVisibility(VISIBLE);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    public void fetchProgress(@NonNull DownloadTask task, long increaseBytes, long totalBytes) {
        try {
            if (totalBytes > 0) {
                // The label rounds the percentage, while the notification gets a truncated
                // integer. Example: 1023 of 2048 bytes gives 49.95, shown as "50" on the label but
                // 49 in the notification. When totalBytes is 0 or less the size is unknown, so the
                // label shows plain "下载中" with no percentage and no notification is posted.
                String percent = String.format(Locale.CHINA, "%.0f", increaseBytes * 100f / totalBytes);
                if (tvOpen != null) {
                    tvOpen.setText(String.format("下载中 %s%%", percent));
                }
                if (tvDesc != null) {
                    tvDesc.setText(String.format("下载安装领取新手奖励"));
                }
                TuiaUtil.showChannel1Notification(FoxBaseUtils.getApp(), "1", "福利.apk", "下载中...", "", (int) (increaseBytes * 100 / totalBytes), null, "");
            } else {
                if (tvOpen != null) {
                    tvOpen.setText("下载中");
                }
            }

        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    public void taskEnd(@NonNull DownloadTask task, @NonNull EndCause cause, @Nullable Exception realCause) {
        try {
            // Removes the progress notification posted under id "1" in fetchProgress. The label
            // then says "open" only when the task completed; any other end cause asks the user to
            // tap and retry, and that tap runs the bar's install-or-download handler.
            TuiaUtil.cancelNotify(FoxBaseUtils.getApp(), "1");
            if (tvOpen != null) {
                tvOpen.setText(cause == EndCause.COMPLETED ? "打开" : "下载失败请点击重试");
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * 重置下载栏
     *
     * @param hide 是否隐藏下载栏
     */
    public void resetDownloadBar(boolean hide) {
        // Switches only between VISIBLE and GONE. An INVISIBLE bar is left untouched, and asking
        // for the state the bar is already in changes nothing.
        if (reDownload != null) {
            if (reDownload.getVisibility() == View.VISIBLE && hide) {
                reDownload.setVisibility(GONE);
            } else if (reDownload.getVisibility() == View.GONE && !hide) {
                reDownload.setVisibility(VISIBLE);
            }
        }
    }

    @Override
    public void dismiss() {
        super.dismiss();
        // Hiding the bar after dismissing makes the next show of this popup start without a
        // leftover download bar.
        resetDownloadBar(true);
    }

}
