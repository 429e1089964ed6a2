/*
 * Shows a full-screen dialog whose WebView loads the "url" argument and exposes a JavaScript
 * bridge named TAHandler, through which the page can request an APK download, send a report URL,
 * open a further dialog or close this one. A download request first tries to launch an already
 * installed package, then to offer an already downloaded file, and only then starts a download;
 * its listener updates a notification, pushes progress to the page and, on completion, renames and
 * opens the file. The package name, download URL and needDownloadProgress flag are set by each
 * request and read later by onResume, the listener and the package receiver. onCreateView must run
 * initWebView before loadArguments, and the receiver it registers is unregistered in onDestroy.
 */
package com.selbevia.midunovel.view;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.Dialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.net.Uri;
import android.net.http.SslError;
import android.os.Build;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.text.TextUtils;
import android.util.Log;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.webkit.JavascriptInterface;
import android.webkit.SslErrorHandler;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ImageView;

import com.selbevia.midunovel.base.okgo.OkGo;
import com.selbevia.midunovel.base.okgo.callback.StringCallback;
import com.selbevia.midunovel.base.okgo.model.Response;
import com.selbevia.midunovel.base.util.FoxBaseAppUtil;
import com.selbevia.midunovel.base.util.FoxBaseCommonUtils;
import com.selbevia.midunovel.base.util.FoxBaseDownloadUtils;
import com.selbevia.midunovel.base.util.FoxBaseEncryptUtils;
import com.selbevia.midunovel.base.util.FoxBaseFileUtils;
import com.selbevia.midunovel.base.util.FoxBaseToastUtils;
import com.selbevia.midunovel.base.util.FoxBaseUtils;
import com.selbevia.midunovel.view.imageloader.FoxGifView;
import com.selbevia.midunovel.view.video.bean.NewDownloadBean;
import com.selbevia.midunovel.view.video.utils.FoxCommonUtils;
import com.selbevia.midunovel.view.video.utils.FoxGsonUtil;
import com.selbevia.midunovel.view.video.utils.FoxSdkWebView;
import com.liulishuo.okdownload.DownloadTask;
import com.liulishuo.okdownload.StatusUtil;
import com.liulishuo.okdownload.core.cause.EndCause;
import com.liulishuo.okdownload.core.cause.ResumeFailedCause;
import com.liulishuo.okdownload.core.listener.DownloadListener1;
import com.liulishuo.okdownload.core.listener.assist.Listener1Assist;

import java.io.File;

public class WebDialogFragment extends DialogFragment {
    private FoxSdkWebView webView;
    private String pageUrl;
    // the bridge serves only pages on the host the dialog was opened at (set at each page start)
    private volatile boolean pageTrusted = true;
    /**
     * Set by the page's videoStart bridge call; once true, a back press with no WebView history
     * calls the page's setGoBackCb instead of letting the dialog close.
     */
    private boolean videoStarted = false;
    private FoxGifView gifView;
    private ImageView backView;

    /**
     * Copied from the latest download request and never reset; it gates every javascript: callback
     * (downloadProgress, installApp, openApp) sent to the page.
     */
    private boolean needDownloadProgress = false;
    /**
     * Package of the app being offered; taskEnd fills it from the downloaded APK when the request
     * gave none, and while it is empty onResume and the package receiver do nothing.
     */
    private String packageName;
    /**
     * Most recent task built by startDownload; taskEnd cancels it when a download ends in error.
     */
    public DownloadTask downloadTask;
    private DialogInterface.OnDismissListener dismissListener;
    /**
     * Its MD5 names both the partial file (hash + ".apk") and the finished file (hash + "tm.apk"),
     * so taskEnd and tryInstallDownloaded find the files only through this URL.
     */
    private String downloadUrl;
    private OnWebCloseListener closeListener;

    /**
     * Both setters return this so a caller can chain them between newInstance and
     * showWithStateLoss.
     */
    public WebDialogFragment setDismissListener(DialogInterface.OnDismissListener dismissListener) {
        this.dismissListener = dismissListener;
        return this;
    }
    public WebDialogFragment setCloseListener(OnWebCloseListener closeListener) {
        this.closeListener = closeListener;
        return this;
    }

    public static WebDialogFragment newInstance(Bundle args) {
        WebDialogFragment fragment = new WebDialogFragment();
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The style must be set here, before the dialog is built, for the title-less
        // FoxDialogFragmentStyle to apply.
        setStyle(DialogFragment.STYLE_NO_TITLE, R.style.FoxDialogFragmentStyle);
    }


    @Override
    public void onStart() {
        super.onStart();
        // The dialog window exists only once the fragment has started, so the full-screen layout
        // is applied here rather than in onCreate.
        Dialog dialog = getDialog();
        if (dialog != null) {
            Window window = dialog.getWindow();
            if (window != null) {
                /*全屏*/
                window.setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
            }
        }
    }

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        // initWebView must run before loadArguments so that the bridge, settings and client are in
        // place before the first loadUrl.
        View view = inflater.inflate(getLayoutId(), container, false);
        webView = view.findViewById(R.id.webView);
        gifView = view.findViewById(R.id.image_gif);
        backView = view.findViewById(R.id.iv_back);
        initWebView();
        loadArguments();
        registerPackageReceiver();
        return view;
    }

    @Override
    public void onResume() {
        super.onResume();
        if (TextUtils.isEmpty(packageName)) return;
        if(tryOpenInstalledApp(false,packageName)) return;
        if(tryInstallDownloaded(false,packageName)) return;
    }

    private int getLayoutId() {
        return R.layout.fox_dialog_webview;
    }

    @SuppressLint({"SetJavaScriptEnabled", "WrongConstant"})
    private void initWebView() {
        webView.getSettings().setJavaScriptEnabled(true);
        // The bridge is added before any page loads, so the first page's script can already reach
        // TAHandler.
        webView.addJavascriptInterface(new JsBridge(), "TAHandler");
        webView.setScrollBarStyle(View.SCROLLBARS_INSIDE_OVERLAY);
        webView.getSettings().setDefaultTextEncodingName("UTF-8");
        webView.getSettings().setCacheMode(WebSettings.LOAD_NO_CACHE);
        webView.getSettings().setBuiltInZoomControls(false);
        webView.getSettings().setSupportMultipleWindows(true);
        webView.getSettings().setUseWideViewPort(true);
        webView.getSettings().setLoadWithOverviewMode(true);
        webView.getSettings().setSupportZoom(false);
        // Base user agent; loadArguments may replace it with this value plus ";" and the caller's
        // "ua" argument.
        String userAgent = FoxBaseCommonUtils.getUserAgent();
        webView.getSettings().setUserAgentString(userAgent);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            webView.getSettings().setSafeBrowsingEnabled(false);
        }
        webView.getSettings().setPluginState(WebSettings.PluginState.ON);

        webView.getSettings().setDomStorageEnabled(true);
        webView.getSettings().setTextZoom(100);
        webView.getSettings().setLoadsImagesAutomatically(true);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1) {
            webView.getSettings().setMediaPlaybackRequiresUserGesture(false);
        }
        webView.setWebChromeClient(new WebChromeClient());
        webView.setWebViewClient(new WebViewClient() {

            @Override
            public void onPageStarted(WebView view, String url, Bitmap favicon) {
                super.onPageStarted(view, url, favicon);
                pageTrusted = TextUtils.equals(Uri.parse(url).getHost(), Uri.parse(pageUrl).getHost());
            }

            @Override
            public void onPageFinished(WebView view, String url) {
                super.onPageFinished(view, url);

                AlphaAnimation alphaAnimation = new AlphaAnimation(1.0f, 0.0f);
                alphaAnimation.setDuration(1000);
                alphaAnimation.setAnimationListener(new Animation.AnimationListener() {
                    @Override
                    public void onAnimationStart(Animation animation) {

                    }

                    @Override
                    public void onAnimationEnd(Animation animation) {
                        gifView.setVisibility(View.GONE);
                        backView.setVisibility(View.GONE);
                    }

                    @Override
                    public void onAnimationRepeat(Animation animation) {

                    }
                });
                gifView.startAnimation(alphaAnimation);
                backView.startAnimation(alphaAnimation);
            }

            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String url) {
                try {
                    if (url == null) {
                        return false;
                    }

                    if (super.shouldOverrideUrlLoading(view, url)) {
                        return true;
                    }

                    if (url.startsWith("http:") || url.startsWith("https:")) {

                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                            return false;
                        } else {
                            if (webView != null) {
                                webView.loadUrl(url);
                            }
                            return true;
                        }

                    } else {
                        FoxBaseCommonUtils.startActivity(FoxBaseUtils.getApp(), Uri.parse(url));
                    }

                } catch (Exception e) {
                    e.printStackTrace();
                    return true;
                }

                return true;
            }

            @Override
            public void onReceivedSslError(WebView view, SslErrorHandler handler, SslError error) {
                handler.cancel();
            }
        });

        // The GIF serves as a loading indicator until the first onPageFinished fades it out.
        gifView.setGifResource(R.drawable.viewfile);
    }

    private void loadArguments() {
        // Acts only on ACTION_UP so that each press is handled once; it steps back through WebView
        // history, else lets a started video handle back via setGoBackCb, else returns false so
        // the dialog's default back handling closes it.
        getDialog().setOnKeyListener(new DialogInterface.OnKeyListener() {
            @Override
            public boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event) {
                if (keyCode == KeyEvent.KEYCODE_BACK && event.getAction() == KeyEvent.ACTION_UP) {// 监听返回键
                    if (webView != null && webView.canGoBack()) {
                        webView.goBack();
                        return true;
                    } else if (webView != null && videoStarted) {
                        webView.loadUrl("javascript:setGoBackCb()");
                        return true;
                    } else {
                        return false;
                    }
                } else {
                    return false; // 默认返回 false
                }
            }
        });


        try {
            Bundle bundle = getArguments();
            // Without arguments nothing is loaded and the dialog shows an empty WebView.
            if (bundle == null) return;
            pageUrl = bundle.getString("url");
            String ua = bundle.getString("ua");
            if (!TextUtils.isEmpty(ua)) {
                // The extra "ua" value is appended after a ";" to the base user agent rather than
                // replacing it.
                webView.getSettings().setUserAgentString(FoxBaseCommonUtils.getUserAgent() + ";" + ua);
            }
            if (!FoxBaseCommonUtils.isEmpty(pageUrl)) {
                webView.loadUrl(pageUrl);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * The request fields are stored first because the download listener, onResume and the package
     * receiver read them later. Each step that returns true ends the chain: launch the installed
     * app, otherwise open the already downloaded APK, otherwise download it.
     */
    private void handleDownloadRequest(boolean needDownloadProgress, String url, String packageName) {

        this.needDownloadProgress = needDownloadProgress;
        downloadUrl=url;
        this.packageName=packageName;
        try {

            if (tryOpenInstalledApp(true, packageName)) return;

            if (tryInstallDownloaded(true, packageName)) return;

            startDownload(url,packageName);

        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * State 1 sends a GET and shows a toast on success or failure; state 2 sends a POST and only
     * logs the outcome; any other state sends nothing. Both requests carry the base user agent.
     */
    private void sendReportRequest(NewDownloadBean bean) {
        switch (bean.getState()) {
            case 1:
                OkGo.<String>get(bean.getUrl()).headers("User-Agent", FoxBaseCommonUtils.getUserAgent())
                        .execute(new StringCallback() {
                            @Override
                            public void onSuccess(Response<String> response) {
                                Log.i("Report", "onSuccess");
                                FoxBaseToastUtils.showShort("上报数据成功");
                            }

                            @Override
                            public void onError(Response<String> response) {
                                super.onError(response);
                                Log.i("Report", "onError");
                                FoxBaseToastUtils.showShort("上报数据失败");
                            }
                        });
                break;
            case 2:
                OkGo.<String>post(bean.getUrl()).headers("User-Agent", FoxBaseCommonUtils.getUserAgent()).execute(new StringCallback() {
                    @Override
                    public void onSuccess(Response<String> response) {
                        Log.i("Report", "onSuccess");
                    }

                    @Override
                    public void onError(Response<String> response) {
                        super.onError(response);
                        Log.i("Report", "onError");
                    }
                });
                break;
        }
    }

    /**
     * Rechecks for a finished file so that a repeated request opens it instead of downloading
     * again, then downloads into the "tm" directory as MD5(url) + ".apk".
     */
    private void startDownload(String downLoadUrl,String packageName) {
        try {
            if (FoxBaseCommonUtils.isEmpty(downLoadUrl)) return;
            if (FoxBaseCommonUtils.isEmpty(downLoadUrl)) return;
            if(tryInstallDownloaded(true,packageName)) return;


            // With passIfAlreadyCompleted false, a fully downloaded file is fetched again rather
            // than reported complete at once; the last interval set, 300 ms, limits how often
            // progress is reported.
            downloadTask = new DownloadTask.Builder(downLoadUrl,
                    FoxBaseCommonUtils.getDownLoadPath("tm"),
                    FoxBaseEncryptUtils.encryptMD5ToString(downLoadUrl) + ".apk")
                    .setMinIntervalMillisCallbackProcess(30)
                    .setPassIfAlreadyCompleted(false)
                    .setAutoCallbackToUIThread(true)
                    .setConnectionCount(3)
                    .setMinIntervalMillisCallbackProcess(300)
                    .build();

            // Tag 1 holds the same MD5 that names the file.
            downloadTask.addTag(1, FoxBaseEncryptUtils.encryptMD5ToString(downLoadUrl));

            // The shared listener manager drops listeners for this task id once it ends, so
            // repeated requests do not pile up listeners.
            FoxBaseDownloadUtils.getListenerManager().addAutoRemoveListenersWhenTaskEnd(downloadTask.getId());


            // A task for the same URL and file that is already running is not enqueued again; the
            // listener is only attached so progress and completion still reach this dialog, and a
            // toast says the download is in progress.
            if (StatusUtil.getStatus(downloadTask) != StatusUtil.Status.RUNNING) {
                FoxBaseDownloadUtils.getListenerManager().attachListener(downloadTask, downloadListener);
                FoxBaseDownloadUtils.getListenerManager().enqueueTaskWithUnifiedListener(downloadTask, downloadListener);
            } else {
                FoxBaseDownloadUtils.getListenerManager().attachListener(downloadTask, downloadListener);
                FoxBaseToastUtils.showShort("下载中...");
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    /**
     * Callbacks arrive on the UI thread because the task is built with
     * setAutoCallbackToUIThread(true), so it is safe to touch the WebView here.
     */
    private DownloadListener1 downloadListener = new DownloadListener1() {
        @Override
        public void taskStart(@NonNull DownloadTask task, @NonNull Listener1Assist.Listener1Model model) {
            try {
                if (getDialog() != null && getDialog().isShowing()) {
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
                if (getDialog() != null && getDialog().isShowing()) {
                    if (totalLength > 0) {
                        FoxCommonUtils.showChannelNewNotification(FoxSDK.getContext(), "1", "正在下载",
                                ".", "", (int) (currentOffset * 100 / totalLength), null, "", R.drawable.fox_notification_download);
                        int progress = (int) (currentOffset * 100 / totalLength);
                        if (needDownloadProgress) {
                            webView.loadUrl("javascript:downloadProgress(" + progress + ")");
                        }
                    }
                }

            } catch (Exception ex) {
                ex.printStackTrace();
            }
        }

        @Override
        public void taskEnd(@NonNull DownloadTask task, @NonNull EndCause cause, @Nullable Exception realCause, @NonNull Listener1Assist.Listener1Model model) {
            try {
                task.cancel();
                FoxCommonUtils.cancelNotify(FoxSDK.getContext(), "1");
                if (cause.name().contains(EndCause.ERROR.name())) {
                    if (downloadTask != null) {
                        downloadTask.cancel();
                    }
                    File tmpFile = FoxBaseCommonUtils.checkFileExit("tm", FoxBaseEncryptUtils.encryptMD5ToString(downloadUrl) + ".apk");
                    if (tmpFile != null && tmpFile.exists()) {
                        FoxBaseFileUtils.delete(tmpFile);
                    }
                } else if (cause.name().contains(EndCause.COMPLETED.name())) {
                    File tmpFile = FoxBaseCommonUtils.checkFileExit("tm", FoxBaseEncryptUtils.encryptMD5ToString(downloadUrl) + ".apk");
                    if (tmpFile != null && tmpFile.exists()) {
                        // Only this renamed "tm.apk" name is what tryInstallDownloaded looks for
                        // on later requests and in onResume.
                        String fileName = FoxBaseEncryptUtils.encryptMD5ToString(downloadUrl) + "tm.apk";
                        if(TextUtils.isEmpty(packageName))
                        {
                            // The package name is read from the archive before the rename moves
                            // the file away from this path.
                            packageName=getPackageNameFromApk(tmpFile.getPath());
                        }

                        boolean isRename = FoxBaseFileUtils.rename(tmpFile, fileName);

                        if (isRename) {
                            File newFile = FoxBaseCommonUtils.checkFileExit("tm", FoxBaseEncryptUtils.encryptMD5ToString(downloadUrl) + "tm.apk");
                            if (newFile != null && newFile.exists()) {

                                // Once the file is handed to FoxBaseAppUtil.openFile, the page is
                                // told installApp and notification "0" keeps an install entry
                                // pointing at the renamed file.
                                FoxBaseAppUtil.openFile(FoxBaseUtils.getApp(), newFile);

                                if (needDownloadProgress) {
                                    webView.loadUrl("javascript:installApp()");
                                }

                                FoxCommonUtils.showChannelNewNotification(FoxSDK.getContext(), "0", "立即安装",
                                        "", "", 100, newFile, "", R.drawable.fox_notification_install);
                            }
                        } else {

                            // If the rename fails, the same steps use the file under its original
                            // ".apk" name.
                            FoxBaseAppUtil.openFile(FoxBaseUtils.getApp(), tmpFile);

                            if (needDownloadProgress) {
                                webView.loadUrl("javascript:installApp()");
                            }
                            FoxCommonUtils.showChannelNewNotification(FoxSDK.getContext(), "0", "立即安装",
                                    "", "", 100, tmpFile, "", R.drawable.fox_notification_install);
                        }
                    }
                }

            } catch (Exception ex) {
                ex.printStackTrace();
            }
        }
    };

    /**
     * Returns false when there is no context, no download URL yet (onResume before any request) or
     * no renamed file. If the file exists, it posts install notification "0", opens it only when
     * ifInstall is true, calls installApp on the page if requested, and returns true.
     */
    private boolean tryInstallDownloaded(boolean ifInstall,String packageName) {
        try {
            if (FoxSDK.getContext() == null) return false;
            if (FoxBaseCommonUtils.isEmpty(downloadUrl)) return false;
            File tmpFile = FoxBaseCommonUtils.checkFileExit("tm", FoxBaseEncryptUtils.encryptMD5ToString(downloadUrl) + "tm.apk");
            if (tmpFile!=null&&tmpFile.exists()) {
                FoxCommonUtils.showChannelNewNotification(FoxSDK.getContext(), "0", "立即安装", "安装应用",
                        !FoxCommonUtils.isEmpty(packageName) ? packageName : "", 100, tmpFile, "", R.drawable.fox_notification_install);
                if(ifInstall)
                {
                    FoxBaseAppUtil.openFile(FoxSDK.getContext(), tmpFile);
                }
                if (needDownloadProgress) {
                    webView.loadUrl("javascript:installApp()");
                }
                return true;
            }
        } catch (Exception ex) {
            ex.printStackTrace();
            return false;
        }

        return false;
    }

    /**
     * 尝试打开已安装的APP
     */
    private boolean tryOpenInstalledApp(boolean ifOpen,String packageName) {
        try {
            if (FoxSDK.getContext() == null) return false;
            if(FoxBaseCommonUtils.isEmpty(packageName))return false;
            if (FoxBaseAppUtil.isAppInstall(FoxSDK.getContext(), packageName)) {
                FoxCommonUtils.showChannelNewNotification(FoxSDK.getContext(), "0", "打开应用",
                        "应用已安装完毕,快打开吧!", !FoxCommonUtils.isEmpty(packageName) ? packageName : "", 100, null, "", R.drawable.fox_notification_open);
                if(ifOpen)
                {
                    FoxBaseAppUtil.openOtherApp(FoxSDK.getContext(), packageName);
                }
                if (needDownloadProgress) {
                    webView.loadUrl("javascript:openApp()");
                }
                return true;
            }
        } catch (Exception ex) {
            ex.printStackTrace();
            return false;
        }

        return false;
    }

    //注册程序消息接收receiver
    private void registerPackageReceiver() {
        IntentFilter filter = new IntentFilter();
        filter.addAction(Intent.ACTION_PACKAGE_ADDED);
        filter.addAction(Intent.ACTION_PACKAGE_REPLACED);
        filter.addAction(Intent.ACTION_PACKAGE_REMOVED);
        filter.addDataScheme("package");
        if (getActivity() != null) {
            getActivity().registerReceiver(packageReceiver, filter);
        }
    }

    private BroadcastReceiver packageReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            if (intent == null) return;
            if (TextUtils.equals(Intent.ACTION_PACKAGE_ADDED, intent.getAction())) { // 接收安装广播
                if (intent.getData() == null) return;
                String packageName = intent.getData().getSchemeSpecificPart();
                if (TextUtils.isEmpty(WebDialogFragment.this.packageName)) return;
                if (packageName.equals(WebDialogFragment.this.packageName)) {
                    if (needDownloadProgress) {
                        webView.loadUrl("javascript:openApp()");
                    }
                }
            }
        }
    };


    /**
     * 从安装包获取包名
     */
    private String getPackageNameFromApk(String apkfilePath) {
        if (TextUtils.isEmpty(apkfilePath)) return "";
        String apkPackageName = "";
        PackageManager pm = getActivity().getPackageManager();
        PackageInfo packageInfo = pm.getPackageArchiveInfo(apkfilePath,
                PackageManager.GET_ACTIVITIES);
        if (packageInfo != null) {
            apkPackageName = packageInfo.applicationInfo.packageName;
        }

        return apkPackageName;
    }

    @Override
    public void onDestroy() {
        if (packageReceiver != null && getActivity() != null) {
            getActivity().unregisterReceiver(packageReceiver);
        }
        super.onDestroy();
    }

    /**
     * Bridge methods are called on a WebView background thread, so every UI action is posted with
     * runOnUiThread on the host context, which is cast to Activity.
     */
    public class JsBridge {
        @JavascriptInterface
        public void download(String json) {
            if (!pageTrusted || TextUtils.isEmpty(json) && getContext() != null) {
                return;
            }
            final NewDownloadBean newBean = FoxGsonUtil.GsonToBean(json, NewDownloadBean.class);
            if (newBean == null || getContext() == null) {
                return;
            }
            ((Activity) getContext()).runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    handleDownloadRequest(newBean.isNeedDownloadProgress(), newBean.getUrl(),newBean.getPackageName());
                }
            });
        }

        @JavascriptInterface
        public void close() {
            if (getContext() == null) return;
            ((Activity) getContext()).runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    if (!isHidden()) {
                        dismissAllowingStateLoss();
                    }
                }
            });
        }

        @JavascriptInterface
        public void closeWebView(String url) {
            if (getContext() == null) return;
            ((Activity) getContext()).runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    if (closeListener != null && !TextUtils.isEmpty(url)) {
                        closeListener.onWebClose(url);
                    }
                    if (!isHidden()) {
                        dismissAllowingStateLoss();
                    }
                }
            });
        }

        @JavascriptInterface
        public void videoStart() {
            videoStarted = true;
        }

        @JavascriptInterface
        public void toLandingPage(String url) {
            if (!pageTrusted || TextUtils.isEmpty(url) || getContext() == null) {
                return;
            }
            ((Activity) getContext()).runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    Bundle bundle = new Bundle();
                    bundle.putString("url", url);
                    WebDialogFragment fragment = WebDialogFragment.newInstance(bundle);
                    fragment.showWithStateLoss(((FragmentActivity) getContext()).getSupportFragmentManager(), WebDialogFragment.class.getSimpleName());
                }
            });
        }

        @JavascriptInterface
        public void sendReport(String json) {
            if (!pageTrusted) return;
            FoxBaseToastUtils.showShort("上报数据：" + (json == null ? "" : json));
            if (json == null) return;
            if (getContext() == null) return;

            final NewDownloadBean downloadBean = FoxGsonUtil.GsonToBean(json, NewDownloadBean.class);
            if (downloadBean == null || TextUtils.isEmpty(downloadBean.getUrl())) {
                return;
            }
            ((Activity) getContext()).runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    FoxBaseToastUtils.showShort("数据发送");
                    sendReportRequest(downloadBean);
                }
            });
        }


    }

    @Override
    public void onDismiss(DialogInterface dialog) {
        super.onDismiss(dialog);
        if (dismissListener != null) {
            dismissListener.onDismiss(dialog);
        }
    }


    /**
     * Adds the fragment in a transaction committed with state loss allowed, so it can be shown
     * after onSaveInstanceState without an exception; any failure is only logged.
     */
    public void showWithStateLoss(FragmentManager manager, String tag) {

        try {
            FragmentTransaction ft = manager.beginTransaction();
            ft.add(this, tag);
            ft.commitAllowingStateLoss();
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    /**
     * Receives the URL the page passed to closeWebView.
     */
    public interface OnWebCloseListener {
        void onWebClose(String result);
    }
}
