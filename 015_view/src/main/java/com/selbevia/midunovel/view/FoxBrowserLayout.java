/*
 * Hosts an in-app browser that can also download, install and open an app advertised by the page.
 * The layout stacks, top to bottom, a title bar with a back button, a thin progress bar, the web
 * view and a hidden download panel. Navigation can fetch an AdInfo asynchronously, and that shared
 * adInfo later supplies the package and app names used by the panel, the notifications and the
 * open-or-install checks. A download started by the page or the panel goes through okdownload;
 * each state is reported to the page through jsSdk and shown on the panel by updateButtonState.
 */
package com.selbevia.midunovel.view;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.net.Uri;
import android.net.http.SslError;
import android.os.Build;
import android.support.annotation.MainThread;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.util.Log;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.webkit.SslErrorHandler;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.blankj.utilcode.util.ToastUtils;
import com.github.lzyzsd.jsbridge.BridgeWebViewClient;
import com.selbevia.midunovel.view.tools.FoxSdkWebView;
import com.selbevia.midunovel.view.video.model.AdInfo;
import com.selbevia.midunovel.view.video.utils.ApkInstallUtils;
import com.selbevia.midunovel.view.video.utils.AdUtils;
import com.selbevia.midunovel.view.video.utils.ApkNameUtils;
import com.selbevia.midunovel.view.video.utils.FileCopyUtils;
import com.selbevia.midunovel.view.video.utils.JsonUtils;
import com.selbevia.midunovel.view.video.utils.StatisticsReporter;
import com.selbevia.midunovel.view.video.js.FoxWebjsSdk;
import com.liulishuo.okdownload.DownloadListener;
import com.liulishuo.okdownload.DownloadTask;
import com.liulishuo.okdownload.StatusUtil;
import com.liulishuo.okdownload.core.breakpoint.BreakpointInfo;
import com.liulishuo.okdownload.core.cause.EndCause;
import com.liulishuo.okdownload.core.cause.ResumeFailedCause;
import com.lzy.okgo.OkGo;
import com.lzy.okgo.callback.StringCallback;
import com.lzy.okgo.model.Response;

import java.io.File;
import java.util.List;
import java.util.Locale;
import java.util.Map;

/**
 * Vertical LinearLayout whose children are added in code only, so the addView order in
 * initController fixes the on-screen order.
 */
public class FoxBrowserLayout extends LinearLayout {
    private Context context = null;
    /**
     * 浏览器控制面板
     */
    private View controllerView =null;
    /**
     * 网页视图
     */
    private FoxSdkWebView webView = null;
    /**
     * 网页标题
     */
    private TextView titleView = null;
    private TextView downloadTitleView;
    private TextView downloadDescView;
    private TextView openButtonView;
    private RelativeLayout closeLayout;
    private View downloadView;

    /**
     * 返回按钮
     */
    private ImageButton backButton = null;
    /**
     * 返回事件监听器
     */
    private OnClickListener backClickListener;

    /**
     * 进度条高度
     */
    private int progressHeight = 5;
    /**
     * 进度条
     */
    private ProgressBar progressBar = null;

    private String pageTitle;

    private String pageUrl;

    private String lastUrl;

    public String getPageUrl() {
        return pageUrl;
    }

    public String getLastUrl() {
        return lastUrl;
    }

    private String downloadUrl;
    /**
     * Starts as an empty AdInfo but is replaced by requestSdkInfo and becomes null after any
     * failed lookup, so every reader checks for null and falls back to "福利" or "fuli.apk".
     */
    private AdInfo adInfo = new AdInfo();

    /**
     * When false, handleAction(true) still reports to the page but leaves the download panel
     * untouched.
     */
    private boolean statusEnabled = true;
    public void setAdInfo(AdInfo adInfo) {
        this.adInfo = adInfo;
    }
    public void setStatusEnabled(boolean statusEnabled) {
        this.statusEnabled = statusEnabled;
    }
    public void setDownloadUrl(String downloadUrl) {
        this.downloadUrl = downloadUrl;
    }
    /**
     * Set from the orderId parameter of a redirect URL and sent as "tuia_id" in every statistics
     * report; before any redirect it is null and is reported as the text "null".
     */
    public String tuiaId;
    public FoxWebjsSdk jsSdk;

    public FoxBrowserLayout(Context context) {
        super(context);
        init(context);
    }

    public FoxBrowserLayout(Context context, AttributeSet attributeSet) {
        super(context, attributeSet);
        init(context);
    }

    public void setBackClickListener(OnClickListener backClickListener) {
        this.backClickListener = backClickListener;
    }

    /**
     * Both constructors end here, so the child views exist as soon as the layout is constructed.
     */
    private void init(Context context) {
        this.context = context;
        setOrientation(VERTICAL);

        // 初始化控制器
        initController(context);
    }

    /**
     * 初始化控制器
     */
    private void initController(Context context) {
        // 初始化
        controllerView = LayoutInflater.from(context).inflate(R.layout.fox_browser_controller, null);
        // Both views come from the inflated controller layout, so they must be looked up on
        // controllerView rather than on this layout.
        backButton = controllerView.findViewById(R.id.browser_controller_back);
        titleView = controllerView.findViewById(R.id.browser_controller_title);
        backButton.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                // Back walks the web history first and only hands the click to backClickListener
                // once there is no page left to return to; without a listener the click then does
                // nothing.
                if (canGoBack()){
                    goBack();
                } else {
                    if (null != backClickListener) {
                        backClickListener.onClick(v);
                    }
                }
            }
        });
        addView(controllerView, LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);

        // 进度条
        progressBar = (ProgressBar) (LayoutInflater.from(context).inflate(R.layout.fox_progress_horizontal, null));
        progressBar.setMax(100);
        progressBar.setProgress(0);
        // COMPLEX_UNIT_PX leaves the value unscaled, so the bar is exactly progressHeight (5)
        // pixels tall on every density.
        addView(progressBar, LayoutParams.MATCH_PARENT, (int) TypedValue.applyDimension(
                TypedValue.COMPLEX_UNIT_PX, progressHeight, getResources().getDisplayMetrics()));

        // Called between the progress bar and the download panel so that the web view sits in the
        // middle of the stack.
        initWebView(context);
        downloadView = LayoutInflater.from(context).inflate(R.layout.fox_browser_download, null);
        downloadTitleView = downloadView.findViewById(R.id.tvTitle);
        downloadDescView = downloadView.findViewById(R.id.tvDesc);
        openButtonView = downloadView.findViewById(R.id.tvOpen);
        closeLayout = downloadView.findViewById(R.id.reClose);

        // A tap anywhere on the panel runs the non-JS path of handleAction: open the installed
        // app, else install a cached APK, else download.
        downloadView.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                handleAction(false);
            }
        });
        closeLayout.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                // State 6 matches no case in updateButtonState, so the close button only hides the
                // panel and refreshes its title.
                updateButtonState(6, GONE);
            }
        });

        downloadView.setVisibility(GONE);
        addView(downloadView, LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
    }

    /**
     * 初始化WebView
     */
    private void initWebView(Context context) {
        webView = new FoxSdkWebView(context);
        webView.getSettings().setJavaScriptEnabled(true);
        // The name "TAHandler" is also the object that notifyDownloadState calls through a
        // javascript: URL.
        webView.addJavascriptInterface(new JsBridgeHandler(), "TAHandler");
        webView.setScrollBarStyle(View.SCROLLBARS_INSIDE_OVERLAY);
        webView.getSettings().setDefaultTextEncodingName("UTF-8");
        webView.getSettings().setCacheMode(WebSettings.LOAD_NO_CACHE);
        webView.getSettings().setBuiltInZoomControls(false);
        webView.getSettings().setSupportMultipleWindows(true);

        webView.getSettings().setUseWideViewPort(true);
        webView.getSettings().setLoadWithOverviewMode(true);
        webView.getSettings().setSupportZoom(false);
        webView.getSettings().setPluginState(WebSettings.PluginState.ON);
        webView.getSettings().setDomStorageEnabled(true);
        webView.getSettings().setLoadsImagesAutomatically(true);

        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.JELLY_BEAN_MR1) {
            webView.getSettings().setMediaPlaybackRequiresUserGesture(false);
        }
        webView.setDownloadListener(new WebDownloadListener());

        // The context is cast to Activity, so this layout must be created with an Activity context
        // or construction throws ClassCastException.
        jsSdk = new FoxWebjsSdk((Activity) context, webView);
        jsSdk.registerJsBridge();
        // 网页视图
        LayoutParams layoutParams = new LayoutParams(LayoutParams.MATCH_PARENT,
                0, 1);

        // Height 0 with weight 1 lets the web view take all space left between the progress bar
        // and the download panel.
        addView(webView, layoutParams);

        // 添加WebView加载事件监听器，用于更新进度条及保存网页标题
        webView.setWebChromeClient(new WebChromeClient() {
            @Override
            public void onProgressChanged(WebView view, int newProgress) {

                super.onProgressChanged(view, newProgress);
                // The bar is hidden at 100 and shown again by the next update below 100, so it
                // reappears on every new load.
                if (newProgress == 100) {
                    // 加载完毕，隐藏进度条
                    progressBar.setVisibility(View.GONE);
                } else {
                    // 更新进度
                    progressBar.setVisibility(View.VISIBLE);
                    progressBar.setProgress(newProgress);
                }
            }


        });

        webView.setWebViewClient(new BridgeWebViewClient(webView) {
            @Override
            public void onPageStarted(WebView view, String url, Bitmap favicon) {
                super.onPageStarted(view, url, favicon);
                // pageUrl is written again in onPageFinished because redirects can end the load at
                // a different URL.
                pageUrl = url;
            }

            @Override
            public void onPageFinished(WebView view, String url) {
                super.onPageFinished(view, url);
                pageUrl = url;
                // 保存标题
                if (null != webView) {
                    // Titles of 9 or more characters are cut to their first 7 plus "...", e.g. a
                    // 10-character title shows 7 characters and the dots; an 8-character title is
                    // shown whole.
                    pageTitle = webView.getTitle();
                    if (!TextUtils.isEmpty(pageTitle)) {
                        if (pageTitle.length() >= 9) {
                            titleView.setText(pageTitle.substring(0, 7) + "...");
                        } else {
                            titleView.setText(pageTitle);
                        }
                    }
                }
            }

            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String url) {
                try {
                    // Runs before the null check and before the bridge, so every navigation,
                    // including bridge URLs, is checked for an ad redirect.
                    requestSdkInfo(url);
                    if (url == null) return false;
                    // BridgeWebViewClient gets the first chance to consume the URL as a JS bridge
                    // message; only URLs it leaves alone reach the scheme checks.
                    if (super.shouldOverrideUrlLoading(view, url)) {
                        return true;
                    }
                    if (url.startsWith("http:") || url.startsWith("https:")) {
                        // From Android O on, returning false lets the WebView load http(s) itself;
                        // on older versions the URL is loaded by hand and true is returned, so the
                        // page stays in this WebView either way.
                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                            return false;
                        } else {
                            if (webView != null){
                                webView.loadUrl(url);
                            }
                        }
                        return true;
                    } else {
                        // Any other scheme is offered to an external app and never loaded in the
                        // page; if no app resolves it, openUri returns false and the navigation is
                        // simply dropped.
                        openUri(context, Uri.parse(url));
                        return true;
                    }
                } catch (Exception e) {
                    // Any exception falls through to return true, which cancels the navigation
                    // instead of loading it.
                    e.printStackTrace();
                }
                return true;
            }

            @Override
            public void onReceivedSslError(WebView view, SslErrorHandler handler, SslError error) {
                // 证书校验失败时不继续加载
                handler.cancel();
            }



        });

    }
    /**
     * Only URLs containing "/activity/redirect" trigger the lookup; the orderId parameter becomes
     * tuiaId and the service's reply replaces adInfo whenever it arrives.
     */
    private void requestSdkInfo(String url){
        if(!AdUtils.isEmpty(url)&&url.contains("/activity/redirect")){
            tuiaId = AdUtils.getUrlParameter(url, "orderId");
            // The request runs through OkGo asynchronously, so a download or click can read adInfo
            // before the reply lands and see the previous value.
            OkGo.<String>get("https://activity.adservice.example/advert/sdk/getSdkMsg?orderId=" + tuiaId)
                    .execute(new StringCallback() {
                        @Override
                        public void onSuccess(Response<String> response) {
                            try{
                                // An empty body, unparsable JSON or an error all leave adInfo
                                // null, so the panel falls back to default names and the
                                // installed-app check is skipped.
                                if (response == null || AdUtils.isEmpty(response.body())) {
                                    adInfo = null;
                                    return;
                                }

                                AdInfo result = JsonUtils.fromJson(response.body(), AdInfo.class);
                                if (result != null) {
                                    Log.d("dealPackageName","dealPackageName=2"+ tuiaId + JsonUtils.toJson(result));
                                    adInfo = result;
                                } else {
                                    adInfo = null;
                                }
                            }catch (Exception e){
                                adInfo = null;
                            }
                        }
                        @Override
                        public void onError(Response<String> response) {
                            super.onError(response);
                            adInfo = null;
                        }
                    });
        }

    }

    /**
     * 启动Uri对应的系统应用
     */
    public boolean openUri(Context context,Uri uri)
    {
        if(context == null)
        {
            return false;
        }
        if(uri == null)
        {
            return false;
        }
        Intent intent = new Intent(Intent.ACTION_VIEW, uri);
        intent.setFlags(android.content.Intent.FLAG_ACTIVITY_NEW_TASK);
        // Resolving first avoids ActivityNotFoundException; FLAG_ACTIVITY_NEW_TASK lets the intent
        // start even when the context is not an Activity.
        if(context.getPackageManager().resolveActivity(intent,PackageManager.MATCH_DEFAULT_ONLY) != null)
        {
            context.startActivity(intent);
            return true;
        }
        else
        {
            return false;
        }
    }
    /**
     * 加载指定链接网页
     */
    public void loadUrl(String url) {
        // The host is handed to jsSdk before loading, so the bridge already knows the page origin
        // when the first page starts.
        jsSdk.setHost(Uri.parse(url).getHost());
        webView.loadUrl(url);
    }

    /**
     * 网页是否可以返回
     */
    public boolean canGoBack() {
        return null != webView ? webView.canGoBack() : false;
    }

    /**
     * 网页返回
     */
    public void goBack() {
        if (null != webView) {
            // Leaving a page also hides its download panel, so the panel does not carry over to
            // the previous page.
            downloadView.setVisibility(View.GONE);
            webView.goBack();
        }
    }

    /**
     * 设置不可见
     */
    public void hideController() {
        controllerView.setVisibility(GONE);
    }

    /**
     * 设置可见
     */
    public void showController() {
        controllerView.setVisibility(View.VISIBLE);
    }

    /**
     * Any download the page triggers goes to startDownload instead of the system downloader.
     */
    class WebDownloadListener implements android.webkit.DownloadListener {
        @Override
        public void onDownloadStart(String url, String userAgent, String contentDisposition, String mimetype, long contentLength) {
            startDownload(url);
        }
    }

    private void startDownload(String url) {
        if (!AdUtils.isEmpty(url)) {
            // Reported with sub_type "0" for every non-empty URL, even when a cached APK is
            // installed below instead of downloading.
            StatisticsReporter.create(157)
                    .put("tuia_id", ""+tuiaId)
                    .put("sub_type", "0")
                    .report(context);

            downloadUrl = url;
            // The panel is shown in state 1 first; if a cached APK exists it switches at once to
            // state 2 and no download is started.
            updateButtonState(1, VISIBLE);
            if (tryInstallCachedApk(url)){
                updateButtonState(2, VISIBLE);
                return;
            }

            final String assetPath = "tm";
            // The file lands in the "tm" directory as the name from ApkNameUtils plus ".apk"; it
            // is renamed with "tm" before ".apk" only after completion, so tryInstallCachedApk
            // never picks up a partial file.
            final String assetName = ApkNameUtils.getApkName(url) + ".apk";

            // setMinIntervalMillisCallbackProcess is called twice and the second call (300 ms) is
            // the one the builder keeps; auto-callback to the UI thread lets the listener touch
            // views directly.
            DownloadTask task = new DownloadTask.Builder(url, AdUtils.getDownloadDir(assetPath), assetName)
                    .setMinIntervalMillisCallbackProcess(30) // 下载进度回调的间隔时间（毫秒）
                    .setPassIfAlreadyCompleted(false) // 任务过去已完成时不跳过，重新下载
                    .setAutoCallbackToUIThread(true) // 是否在主线程通知业务调用方执行相应的回调
                    .setMinIntervalMillisCallbackProcess(300) // 回调频率是300 毫秒更新一次
                    .build();

            task.addTag(1, ApkNameUtils.getApkName(url));

            // A second request for a task okdownload already reports as RUNNING is not enqueued
            // again; the user only sees the toast.
            if (StatusUtil.getStatus(task) != StatusUtil.Status.RUNNING) {
                // A one-element array gives the anonymous listener a counter it can change while
                // the captured variable stays final.
                final long[] downloadedLength = {0};
                task.enqueue(new DownloadListener() {
                    @Override
                    public void taskStart(@NonNull DownloadTask task) {
                        notifyDownloadState(false, url, 0, 0, 0, 0);

                    }

                    @Override
                    public void connectTrialStart(@NonNull DownloadTask task, @NonNull Map<String, List<String>> requestHeaderFields) {

                    }

                    @Override
                    public void connectTrialEnd(@NonNull DownloadTask task, int responseCode, @NonNull Map<String, List<String>> responseHeaderFields) {

                    }

                    @Override
                    public void downloadFromBeginning(@NonNull DownloadTask task, @NonNull BreakpointInfo info, @NonNull ResumeFailedCause cause) {

                    }

                    @Override
                    public void downloadFromBreakpoint(@NonNull DownloadTask task, @NonNull BreakpointInfo info) {

                    }

                    @Override
                    public void connectStart(@NonNull DownloadTask task, int blockIndex, @NonNull Map<String, List<String>> requestHeaderFields) {

                    }

                    @Override
                    public void connectEnd(@NonNull DownloadTask task, int blockIndex, int responseCode, @NonNull Map<String, List<String>> responseHeaderFields) {

                    }

                    @Override
                    public void fetchStart(@NonNull DownloadTask task, int blockIndex, long contentLength) {

                    }

                    @Override
                    public void fetchProgress(@NonNull DownloadTask task, int blockIndex, long increaseBytes) {
                        BreakpointInfo breakpointInfo = StatusUtil.getCurrentInfo(task);

                        // 当前已下载多少字节的进度调用
                        downloadedLength[0] += increaseBytes;
                        // The bytes from each callback are added to the running total; with no
                        // breakpoint info the total is sent as 0, which notifyDownloadState shows
                        // as plain "下载中".
                        notifyDownloadState(false, url, downloadedLength[0], breakpointInfo != null ? breakpointInfo.getTotalLength() : 0, 1, 0);

                    }

                    @Override
                    public void fetchEnd(@NonNull DownloadTask task, int blockIndex, long contentLength) {

                    }

                    @Override
                    public void taskEnd(@NonNull DownloadTask task, @NonNull EndCause cause, @Nullable Exception realCause) {
                        // The counter is cleared so a later enqueue of the same URL restarts at
                        // zero; causes are matched by name, SAME_TASK_BUSY is ignored, ERROR
                        // reports state 5, COMPLETED reports state 2 as finished, and any other
                        // cause does nothing.
                        downloadedLength[0] = 0;
                        if (task != null) {
                            task.cancel();
                        }
                        Log.d("MagicOkDownloadhandler", cause != null ? ("cause=" + cause.name()) : "cause");
                        Log.d("MagicOkDownloadhandler", realCause != null ? ("realCause=" + realCause.getMessage()) : "realCause");
                        // 忽略相同任务正在执行的情况
                        if (cause != null && !cause.name().contains(com.liulishuo.okdownload.core.cause.EndCause.SAME_TASK_BUSY.name())) {

                            // 任务执行中途出现错误
                            if (cause.name().contains(com.liulishuo.okdownload.core.cause.EndCause.ERROR.name())) {
                                notifyDownloadState(false, url, 0, 0, 5, 0);
                            } else {
                                // 该任务存储下载的任务中，任务已经切换到完成状态
                                if (cause.name().contains(com.liulishuo.okdownload.core.cause.EndCause.COMPLETED.name())) {
                                    notifyDownloadState(false, url, 100, 100, 2, 1);
                                    // The completed file is looked up under its download name and
                                    // then renamed to the cached name that tryInstallCachedApk and
                                    // handleAction search for.
                                    File assetFile = AdUtils.getDownloadFile(assetPath, ApkNameUtils.getApkName(url) + ".apk");
                                    if (assetFile != null && assetFile.exists()) {
                                        //将这个文件重命名
                                        boolean renamed = FileCopyUtils.renameFile(assetFile, ApkNameUtils.getApkName(url) + assetPath + ".apk");
                                        if (renamed) {
                                            File cachedFile = AdUtils.getDownloadFile(assetPath, ApkNameUtils.getApkName(url) + assetPath+ ".apk");
                                            if (cachedFile != null && cachedFile.exists()) {
                                                updateButtonState(2, VISIBLE);
                                                if (adInfo != null && !AdUtils.isEmpty(adInfo.getPackageName())) {
                                                    AdUtils.showNotification(context, "0", adInfo != null ? adInfo.getAppName() : "福利", "点击安装", adInfo.getPackageName(), cachedFile);
                                                } else {
                                                    AdUtils.showNotification(context, "0", adInfo != null ? adInfo.getAppName() : "福利", "点击安装", "", cachedFile);
                                                }
                                                ApkInstallUtils.installApk(context, cachedFile);
                                            }
                                        }else{
                                            // If the rename fails, the file is installed under its
                                            // download name, so a later click will not find it as
                                            // a cached APK and will download again.
                                            updateButtonState(2, VISIBLE);
                                            ApkInstallUtils.installApk(context, assetFile);
                                            if (adInfo != null && !AdUtils.isEmpty(adInfo.getPackageName())) {
                                                AdUtils.showNotification(context, "0", adInfo != null ? adInfo.getAppName() : "福利", "点击安装", adInfo.getPackageName(), assetFile);
                                            } else {
                                                AdUtils.showNotification(context, "0", adInfo != null ? adInfo.getAppName() : "福利", "点击安装", "", assetFile);
                                            }

                                        }
                                    }
                                }
                            }
                        }

                    }
                });

            } else {
                // Shown only when the same task is already running; nothing else changes.
                ToastUtils.showShort("下载中...");
            }
        }
    }


    /**
     * isFinish false sends the progress through jsSdk; true builds an object literal and calls the
     * page's TAHandler.callWebDownloadJs through a javascript: URL, which is why quotes and
     * backslashes in the URL are escaped.
     */
    private void notifyDownloadState(boolean isFinish, String url, long currentSize, long totalSize, int downloadState, int isFinishState) {
        if (!isFinish) {
            jsSdk.callWebDownloadJs(url, currentSize, totalSize, downloadState, isFinishState);
        } else {
            // 转义链接中的引号，避免破坏拼接的脚本
            String safeUrl = url != null ? url.replace("\\", "\\\\").replace("'", "\\'") : null;
            String jsString = "{'url':'" + safeUrl + "', 'currentSize':'" + currentSize + "', 'isFinish':'" + isFinishState + "','state':'" + downloadState + "','totalSize':'" + totalSize + "'}";
            Log.d("callDownload", "" + jsString);
            webView.loadUrl("javascript:TAHandler.callWebDownloadJs(" + jsString + ")");
        }
        // Only state 1 changes the panel here; every other state leaves the texts to
        // updateButtonState.
        switch (downloadState) {
            case 1:
                if (totalSize <= 0 || currentSize > totalSize) {
                    openButtonView.setText("下载中");
                } else {
                    // For example, 512 of 2048 bytes gives 25 and the button reads "下载中 25%"; a
                    // total of 0 or a count above the total keeps plain "下载中".
                    String percent = String.format(Locale.CHINA, "%.0f", currentSize * 100.0f / totalSize);
                    if (openButtonView != null) {
                        openButtonView.setText(String.format("下载中 %s%%", percent));
                    }

                    if (downloadDescView != null) {
                        downloadDescView.setText(String.format("下载安装领取新手奖励"));
                    }
                }
                break;

        }
    }

    /**
     * Succeeds only when adInfo names a package that is installed; it then shows an open
     * notification, reports sub_type "2" and launches the app.
     */
    private boolean tryOpenInstalledApp() {
        if (adInfo != null && !AdUtils.isEmpty(adInfo.getPackageName()) && ApkInstallUtils.isAppInstalled(context, adInfo.getPackageName())) {
            AdUtils.showNotification(context, "0", adInfo != null ? adInfo.getAppName() : "福利", "点击打开", adInfo != null ? adInfo.getPackageName() : "", null);
            StatisticsReporter.create(157)
                    .put("tuia_id", ""+tuiaId)
                    .put("sub_type", "2")
                    .report(context);
            ApkInstallUtils.openApp(context, adInfo.getPackageName());
            return true;
        }
        return false;
    }

    /**
     * A cached APK is the renamed "tm.apk" file left by a completed download; when present it
     * shows an install notification, reports sub_type "1" and starts installation.
     */
    private boolean tryInstallCachedApk(String url) {
        if (!AdUtils.isEmpty(url)) {
            File cachedFile = AdUtils.getDownloadFile("tm", ApkNameUtils.getApkName(url) + "tm.apk");
            if (cachedFile != null && cachedFile.exists()) {
                AdUtils.showNotification(context, "0", adInfo != null ? adInfo.getAppName() : "福利", "点击安装", adInfo != null ? adInfo.getPackageName() : "", cachedFile);
                StatisticsReporter.create(157)
                        .put("tuia_id", ""+tuiaId)
                        .put("sub_type", "1")
                        .report(context);
                ApkInstallUtils.installApk(context, cachedFile);
                return true;
            }
        }
        return false;
    }

    /**
     * The JS path only reports state 4 (installed) or 3 (cached) back to the page and optionally
     * to the panel, without opening or installing; with neither, and a non-empty downloadUrl, it
     * just shows the panel in state 1.
     */
    public void handleAction(boolean isJs) {
        if (isJs) {
            if (adInfo != null && !AdUtils.isEmpty(adInfo.getPackageName()) && ApkInstallUtils.isAppInstalled(context, adInfo.getPackageName())) {
                if (statusEnabled) {
                    updateButtonState(4, VISIBLE);
                }
                AdUtils.showNotification(context, "0", adInfo != null ? adInfo.getAppName() : "福利", "点击打开", adInfo != null ? adInfo.getPackageName() : "", null);
                notifyDownloadState(true, downloadUrl, 0, 0, 4, 1);
            } else {
                if (!AdUtils.isEmpty(downloadUrl)) {
                    File cachedFile = AdUtils.getDownloadFile("tm", ApkNameUtils.getApkName(downloadUrl) + "tm.apk");
                    if (cachedFile != null && cachedFile.exists()) {
                        if (statusEnabled) {
                            updateButtonState(3, VISIBLE);
                        }
                        AdUtils.showNotification(context, "0", adInfo != null ? adInfo.getAppName() : "福利", "点击安装", adInfo != null ? adInfo.getPackageName() : "", cachedFile);
                        notifyDownloadState(true, downloadUrl, 0, 0, 3, 1);
                    } else {
                        updateButtonState(1, VISIBLE);
                    }
                }

            }
        } else {
            // Panel clicks follow a fixed priority: open the installed app, else install the
            // cached APK, else start a new download.
            if (tryOpenInstalledApp()) {
                return;
            }
            if (tryInstallCachedApk(downloadUrl)) {
                return;
            }
            startDownload(downloadUrl);
        }
    }

    /**
     * Applies the visibility on every call; states 1 to 4 set the panel texts, and any other state
     * keeps the previous texts.
     */
    @MainThread
    public void updateButtonState(int downloadState, int visibility) {
        if (context == null)
            return;
        downloadView.setVisibility(visibility);

        if (downloadTitleView != null) {
            // The title follows whatever adInfo holds at the time of the call, so a later AdInfo
            // reply only appears on the next state change.
            String title = adInfo != null && !AdUtils.isEmpty(adInfo.getAppName()) ? adInfo.getAppName() : "fuli.apk";
            downloadTitleView.setText(title);
        }

        if (downloadDescView != null) {
            switch (downloadState) {
                case 1:
                    downloadDescView.setText("下载中");
                    break;
                case 2:
                    downloadDescView.setText("下载完成");
                    break;
                case 3:
                    downloadDescView.setText("点击安装领取福利");
                    break;
                case 4:
                    downloadDescView.setText("点击打开领取福利");
                    break;
                default:
                    break;
            }
        }


        if (openButtonView != null) {
            switch (downloadState) {
                case 1:
                    openButtonView.setText("下载中");
                    break;
                case 2:
                    openButtonView.setText("安装");
                    break;
                case 3:
                    openButtonView.setText("安装");
                    break;
                case 4:
                    openButtonView.setText("打开");
                    break;
                default:
                    break;
            }
        }
    }

    /**
     * Registered as "TAHandler" in initWebView; it declares no methods of its own.
     */
    public class JsBridgeHandler {

    }
}
