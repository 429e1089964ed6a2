/*
 * Shows a full-screen dialog that cannot be cancelled. Its WebView loads the URL passed in the
 * arguments and exposes a TAHandler bridge, which the page uses to request an APK download, close
 * the dialog or open a landing page. A download request fills newDownloadBean, the shared state
 * read by downloadState, dealDownload, toInstallApp, toOpenApp and the okdownload listener.
 * downloadState tries three things in order: launch the app if it is already installed, install an
 * APK already renamed with the "tm.apk" suffix, or else enqueue a download. The listener reports
 * progress to the page and, when the download completes, renames the file and starts installation;
 * onResume checks again after the user returns.
 */
package com.selbevia.midunovel.view;

import android.app.Activity;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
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
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.webkit.DownloadListener;
import android.webkit.JavascriptInterface;
import android.webkit.SslErrorHandler;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ImageView;

import com.selbevia.midunovel.base.util.FoxBaseAppUtil;
import com.selbevia.midunovel.base.util.FoxBaseCommonUtils;
import com.selbevia.midunovel.base.util.FoxBaseDownloadUtils;
import com.selbevia.midunovel.base.util.FoxBaseEncryptUtils;
import com.selbevia.midunovel.base.util.FoxBaseFileUtils;
import com.selbevia.midunovel.base.util.FoxBaseToastUtils;
import com.selbevia.midunovel.base.util.FoxBaseUtils;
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

/**
 * 加载WebView的DialogFragment
 */
public class FoxVideoDialog extends DialogFragment {

    /**
     * Arguments key read in initView. Its value becomes mUrl, which also fixes the host that
     * onPageStarted compares every new page against.
     */
    public static final String KEY_URL = "url";
    /**
     * Optional; closeWebView forwards a message only when a listener is set.
     */
    @Nullable
    private OnDialogMessage onDialogMessage;
    private FoxSdkWebView mWebView;
    private String mUrl;
    // TAHandler serves only pages on the host the dialog was opened at (set at each page start)
    private volatile boolean mPageTrusted = true;
    /**
     * Pending download request, or null if there is none. It is replaced by every new request, so
     * a later request overwrites an earlier one. It is written from the JavaScript bridge thread
     * and from the WebView download listener, and read on the UI thread.
     */
    private NewDownloadBean newDownloadBean;
    private ImageView imageView;
    /**
     * The last task built by dealDownload; taskEnd cancels it when a download ends in error.
     */
    public DownloadTask commonTask;

    /**
     * Returns this so it can be chained after newInstance.
     */
    public FoxVideoDialog setOnMessageListener(@Nullable OnDialogMessage onDialogMessage) {
        this.onDialogMessage = onDialogMessage;
        return this;
    }

    /**
     * The bundle should carry KEY_URL; without it initView loads nothing.
     */
    public static FoxVideoDialog newInstance(Bundle args) {
        FoxVideoDialog fragment = new FoxVideoDialog();
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The no-title style, together with the MATCH_PARENT layout in onStart, makes the dialog
        // fill the screen.
        setStyle(STYLE_NO_TITLE, R.style.FoxDialogFragmentStyle);
    }

    @Override
    public void onStart() {
        super.onStart();
        Dialog dialog = getDialog();
        if (dialog != null) {
            Window window = dialog.getWindow();
            if (window != null) {
                // Done in onStart because the dialog and its window exist by then; setting the
                // layout earlier has no window to act on.
                window.setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
            }
        }
    }

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        View rootView = inflater.inflate(initRootView(), container, false);
        mWebView = rootView.findViewById(R.id.webView);
        imageView = rootView.findViewById(R.id.iv_background);
        // With cancelling off, back and outside touches never dismiss the dialog. Only the page's
        // close or closeWebView calls end it.
        setCancelable(false);
        // initWebView must run before initView, because initView loads the URL and the bridge and
        // clients must already be in place.
        initWebView();
        initView();
        return rootView;
    }

    @Override
    public void onResume() {
        super.onResume();
        // Runs when the user returns, for example from the installer. If the package is known and
        // now installed, the page hears installSuccess; otherwise toInstallApp(false) may still
        // report downloadSuccess. Nothing happens when no package name is known.
        if (newDownloadBean != null && !TextUtils.isEmpty(newDownloadBean.getPackageName())) {
            if (newDownloadBean != null && FoxBaseAppUtil.isAppInstall(getContext(), newDownloadBean.getPackageName())) {
                mWebView.loadUrl("javascript:installSuccess()");
            } else {
                // The false flag only tells the page about an existing renamed APK; it posts no
                // notification and does not reopen the installer.
                if (toInstallApp(false)) {
                    return;
                }
            }
        } else {
            return;
        }
    }

    private int initRootView() {
        return R.layout.fox_dialog_webview;
    }

    private void initWebView() {
        mWebView.getSettings().setJavaScriptEnabled(true);
        // Pages call the bridge methods as TAHandler.download(json), TAHandler.close() and so on.
        mWebView.addJavascriptInterface(new TAHandler(), "TAHandler");
        mWebView.setScrollBarStyle(View.SCROLLBARS_INSIDE_OVERLAY);
        mWebView.getSettings().setDefaultTextEncodingName("UTF-8");
        mWebView.getSettings().setCacheMode(WebSettings.LOAD_NO_CACHE);
        mWebView.getSettings().setBuiltInZoomControls(false); // 设置手势缩放
        mWebView.getSettings().setSupportMultipleWindows(true);
        mWebView.getSettings().setUseWideViewPort(true);
        mWebView.getSettings().setLoadWithOverviewMode(true);
        mWebView.getSettings().setSupportZoom(false); // 设置缩放工具
        // The user agent is built in two steps: a suffix is appended to
        // FoxBaseCommonUtils.getUserAgent(), then the result is read back and a second suffix
        // appended, so the final string carries both.
        mWebView.getSettings().setUserAgentString(FoxBaseCommonUtils.getUserAgent() + ";dui882");
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            mWebView.getSettings().setSafeBrowsingEnabled(false);
        }
        mWebView.getSettings().setPluginState(WebSettings.PluginState.ON);
        mWebView.getSettings().setDomStorageEnabled(true);
        mWebView.getSettings().setTextZoom(100);
        mWebView.getSettings().setLoadsImagesAutomatically(true);
        String ua = mWebView.getSettings().getUserAgentString();
        mWebView.getSettings().setUserAgentString(ua + "duiba882");
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1) {
            // Lets page media play without a tap.
            mWebView.getSettings().setMediaPlaybackRequiresUserGesture(false);
        }

        // A download link the page opens creates a fresh request holding only the URL. With no
        // package name, toOpenApp returns false and the path goes straight to the installed-file
        // check and the download.
        mWebView.setDownloadListener(new DownloadListener() {
            @Override
            public void onDownloadStart(String url, String userAgent, String contentDisposition, String mimetype, long contentLength) {
                // 判断是否安装，没有安装则下载安装，如果已经安装则需要打开进行激活
                newDownloadBean = new NewDownloadBean();
                newDownloadBean.setUrl(url);
                downloadState();
            }
        });
        mWebView.setWebChromeClient(new WebChromeClient() {
        });

        mWebView.setWebViewClient(new WebViewClient() {

            @Override
            public void onPageStarted(WebView view, String url, Bitmap favicon) {
                super.onPageStarted(view, url, favicon);
                // Recomputed for every page. For example, if the dialog opened on one host and the
                // page then moves to another host, download and toLandingPage are ignored until a
                // page on the original host starts again. TextUtils.equals treats two null hosts
                // as equal.
                mPageTrusted = TextUtils.equals(Uri.parse(url).getHost(), Uri.parse(mUrl).getHost());
            }

            @Override
            public void onPageFinished(WebView view, String url) {
                super.onPageFinished(view, url);
                // onPageFinished can fire before loading is complete; checking for progress 100
                // makes the cover image fade only once the page has fully loaded.
                if (mWebView.getProgress() == 100) {
                    // Fades the cover from opaque to clear over 800 ms. An AlphaAnimation does not
                    // change visibility itself, so onAnimationEnd sets GONE to keep the image from
                    // reappearing over the page.
                    AlphaAnimation alphaAnimation = new AlphaAnimation(1, 0);
                    alphaAnimation.setDuration(800);
                    alphaAnimation.setAnimationListener(new Animation.AnimationListener() {
                        @Override
                        public void onAnimationStart(Animation animation) {

                        }

                        @Override
                        public void onAnimationEnd(Animation animation) {
                            imageView.setVisibility(View.GONE);
                        }

                        @Override
                        public void onAnimationRepeat(Animation animation) {

                        }
                    });
                    imageView.startAnimation(alphaAnimation);
                }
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
                    // From Android 8.0 on, http(s) links return false and load normally. Below
                    // that they are reloaded through loadUrl and consumed. Any other scheme goes
                    // to FoxBaseCommonUtils.startActivity as a Uri and returns true, so the
                    // WebView never tries to load it.
                    if (url.startsWith("http:") || url.startsWith("https:")) {
                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                            // 8.0及以上交给WebView自行加载
                            return false;
                        }
                        if (mWebView != null) {
                            mWebView.loadUrl(url);
                        }
                    } else {
                        FoxBaseCommonUtils.startActivity(FoxBaseUtils.getApp(), Uri.parse(url));
                    }
                    return true;
                } catch (Exception e) {
                    e.printStackTrace();
                    // An exception also returns true, so a link that fails is dropped rather than
                    // loaded.
                    return true;
                }
            }

            @Override
            public void onReceivedSslError(WebView view, SslErrorHandler handler, SslError error) {
                // Cancelling stops the load of any page whose certificate fails.
                handler.cancel();
            }
        });
    }


    /**
     * 设置返回键处理并加载传入的链接
     */
    private void initView() {

        // Consumes the back key only on key-up and only when the WebView has history to go back
        // to. Otherwise it returns false, and because the dialog is not cancellable, it stays
        // open.
        getDialog().setOnKeyListener(new DialogInterface.OnKeyListener() {
            @Override
            public boolean onKey(DialogInterface dialogInterface, int keyCode, KeyEvent keyEvent) {
                if (keyCode == KeyEvent.KEYCODE_BACK
                        && keyEvent.getAction() == KeyEvent.ACTION_UP) {
                    if (mWebView != null && mWebView.canGoBack()) {
                        mWebView.goBack(); // goBack()表示返回webView的上一页面
                        return true;
                    }
                }
                return false;
            }
        });
        try {
            Bundle args = getArguments();
            if (args == null) {
                return;
            }
            // If the bundle has no URL, nothing is loaded and the cover image stays visible.
            mUrl = args.getString(KEY_URL);
            if (!FoxBaseCommonUtils.isEmpty(mUrl)) {
                mWebView.loadUrl(mUrl);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * 下载前判断
     */
    private void downloadState() {
        try {
            // A true result means the installed app was actually launched. The page then hears
            // installSuccess, and no installed-file check or download follows. Because of this
            // order, an installed app wins over a stored APK.
            if (toOpenApp(true)) {
                mWebView.loadUrl("javascript:installSuccess()");
                return;
            }
            if (toInstallApp(true)) {
                return;
            }
            dealDownload();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Bridge methods run on the WebView's bridge thread, not the UI thread, so each one posts its
     * UI work through runOnUiThread. The casts rely on the host context being an Activity.
     * download and toLandingPage respect mPageTrusted; close and closeWebView do not.
     */
    public class TAHandler {

        @JavascriptInterface
        public void download(final String data) {
            if (!mPageTrusted) {
                return;
            }
            if (TextUtils.isEmpty(data) || getContext() == null) {
                // An empty payload clears the pending request, so a later onResume does nothing.
                newDownloadBean = null;
                return;
            }
            // If parsing fails, the bean stays null and the call ends here, without starting any
            // download.
            newDownloadBean = FoxGsonUtil.GsonToBean(data, NewDownloadBean.class);
            if(newDownloadBean == null)
                return;
            Activity activity = (Activity) getContext();
            activity.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    downloadState();
                }
            });
        }

        @JavascriptInterface
        public void close() {
            if (getContext() == null) {
                return;
            }
            Activity activity = (Activity) getContext();
            activity.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    if (!isHidden()) {
                        // The state-loss variant lets the dialog close even after the host has
                        // saved its state.
                        dismissAllowingStateLoss();
                    }
                }
            });
        }

        @JavascriptInterface
        public void closeWebView(final String message) {
            if (getContext() == null) {
                return;
            }
            Activity activity = (Activity) getContext();
            activity.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    // The message is delivered before the dialog is dismissed, and only when it is
                    // non-empty.
                    if (onDialogMessage != null && !TextUtils.isEmpty(message)) {
                        onDialogMessage.closeMessage(message);
                    }
                    if (!isHidden()) {
                        dismissAllowingStateLoss();
                    }
                }
            });
        }

        @JavascriptInterface
        public void toLandingPage(final String url) {
            if (!mPageTrusted || getContext() == null) {
                return;
            }
            Activity activity = (Activity) getContext();
            activity.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    // NEW_TASK is added to the flags, and the URL is passed under the extra key
                    // BUNDLE_KEY_URL.
                    Intent intent = new Intent(getContext(), LandActivity.class);
                    intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    intent.putExtra("BUNDLE_KEY_URL", url);
                    getContext().startActivity(intent);
                }
            });
        }
    }

    /**
     * Called on the UI thread with the page's non-empty message, just before the dialog closes.
     */
    public interface OnDialogMessage {
        void closeMessage(String message);
    }

    /**
     * 监听下载
     */
    private DownloadListener1 downloadListener1 = new DownloadListener1() {

        @Override
        public void taskStart(@NonNull DownloadTask task, @NonNull Listener1Assist.Listener1Model model) {
            // 调用一次
            try {
                // The toast appears only while the dialog is on screen.
                if (getDialog() != null && getDialog().isShowing()) {
                    FoxBaseToastUtils.showShort("开始下载");
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        @Override
        public void connected(@NonNull DownloadTask task, int blockCount, long currentOffset, long total) {
        }

        @Override
        public void progress(@NonNull DownloadTask task, long currentOffset, long total) {
            try {
                // 下载中多次调用
                if (getDialog() == null || !getDialog().isShowing()) {
                    return;
                }
                String applicationName = "正在下载";
                String tmContent = ".";
                String packageName = "";
                String tmId = "";
                // If the total length is unknown (0 or less), neither the notification nor the
                // page is updated. The fallback labels are used when the bean lacks an application
                // name, package name or tmId.
                if (total > 0) {
                    applicationName = !FoxBaseCommonUtils.isEmpty(newDownloadBean.getApplicationName()) ? newDownloadBean.getApplicationName() : applicationName;
                    packageName = !FoxBaseCommonUtils.isEmpty(newDownloadBean.getPackageName()) ? newDownloadBean.getPackageName() : packageName;
                    // The multiplication is done in long before the cast. For example, 2,500,000
                    // of 10,000,000 bytes gives 250,000,000 / 10,000,000 = 25.
                    int progress = (int) (100 * currentOffset / total);
                    tmId = !FoxBaseCommonUtils.isEmpty(newDownloadBean.getTmId()) ? newDownloadBean.getTmId() : tmId;
                    // 显示通知栏进度
                    FoxCommonUtils.showChannelNewNotification(FoxSDK.getContext(), "1", applicationName, tmContent, packageName, progress, null, tmId, R.drawable.fox_notification_download);
                    // 显示H5的进度条
                    mWebView.loadUrl("javascript:downloadProgress(" + progress + ")");
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        @Override
        public void retry(@NonNull DownloadTask task, @NonNull ResumeFailedCause cause) {
            // 重试时调用，不处理
        }

        @Override
        public void taskEnd(@NonNull DownloadTask task, @NonNull EndCause cause, @Nullable Exception realCause, @NonNull Listener1Assist.Listener1Model model) {
            // 下载结束
            try {
                task.cancel();
                // The end cause is matched by name. Any other cause, such as a cancellation,
                // leaves the page and the files untouched.
                if (cause.name().contains(EndCause.ERROR.name())) {
                    if (commonTask != null) {
                        commonTask.cancel();
                    }
                    if (newDownloadBean != null) {
                        // The partial file, named as the MD5 of the URL plus ".apk", is deleted so
                        // the next attempt starts from scratch; the page then hears downloadFail.
                        File file = FoxBaseCommonUtils.checkFileExit("tm", FoxBaseEncryptUtils.encryptMD5ToString(newDownloadBean.getUrl()) + ".apk");
                        if (file != null && file.exists()) {
                            FoxBaseFileUtils.delete(file);
                        }
                    }
                    mWebView.loadUrl("javascript:downloadFail()");
                } else if (cause.name().contains(EndCause.COMPLETED.name())) {
                    // 下载完成修改名字，去保存和安装，更新页面
                    if (newDownloadBean == null) {
                        return;
                    }
                    File file = FoxBaseCommonUtils.checkFileExit("tm", FoxBaseEncryptUtils.encryptMD5ToString(newDownloadBean.getUrl()) + ".apk");
                    if (file != null && file.exists()) {
                        // When the request came without a package name, it is read from the APK so
                        // that onResume and toOpenApp can later detect the installation.
                        if (TextUtils.isEmpty(newDownloadBean.getPackageName())) {
                            String packageName = getPackageName(file.getPath());
                            newDownloadBean.setPackageName(packageName);
                        }
                        // Renaming to the "tm.apk" name marks the file as complete; that is the
                        // name toInstallApp looks for. If the rename fails, the original file is
                        // still opened for installation, but later checks will not find it.
                        boolean isReName = FoxBaseFileUtils.rename(file, FoxBaseEncryptUtils.encryptMD5ToString(newDownloadBean.getUrl()) + "tm.apk");
                        if (!isReName) {
                            FoxBaseAppUtil.openFile(FoxBaseUtils.getApp(), file);
                            mWebView.loadUrl("javascript:downloadSuccess()");
                            return;
                        }
                        // 修改成功之后，打开文件，进行安装
                        File fileBack = FoxBaseCommonUtils.checkFileExit("tm", FoxBaseEncryptUtils.encryptMD5ToString(newDownloadBean.getUrl()) + "tm.apk");
                        if (fileBack == null || !fileBack.exists()) {
                            return;
                        }
                        FoxBaseAppUtil.openFile(FoxBaseUtils.getApp(), fileBack);
                        mWebView.loadUrl("javascript:downloadSuccess()");
                    }
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    };

    /**
     * 处理下载逻辑
     */
    private void dealDownload() {
        try {
            // A missing request or an empty URL means there is nothing to download.
            if (newDownloadBean == null || FoxBaseCommonUtils.isEmpty(newDownloadBean.getUrl())) {
                return;
            }
            if (FoxBaseCommonUtils.isEmpty(newDownloadBean.getUrl())) {
                return;
            }
            // A completed APK already on disk skips the download and goes straight to
            // installation.
            if (toInstallApp(true)) {
                return;
            }
            // The file is written under the "tm" download directory as the MD5 of the URL plus
            // ".apk", using three connections. Because the task does not pass when already
            // completed, the file is fetched again rather than skipped.
            commonTask = new DownloadTask.Builder(newDownloadBean.getUrl(), FoxBaseCommonUtils.getDownLoadPath("tm")
                    , FoxBaseEncryptUtils.encryptMD5ToString(newDownloadBean.getUrl()) + ".apk")
                    .setMinIntervalMillisCallbackProcess(30)
                    .setPassIfAlreadyCompleted(false).setAutoCallbackToUIThread(true)
                    .setConnectionCount(3)
                    .setMinIntervalMillisCallbackProcess(300).build();
            // Tag 1 holds the same MD5 of the URL.
            commonTask.addTag(1, FoxBaseEncryptUtils.encryptMD5ToString(newDownloadBean.getUrl()));
            // Listeners are removed automatically when the task ends, so a finished task no longer
            // calls back into this dialog.
            FoxBaseDownloadUtils.getListenerManager().addAutoRemoveListenersWhenTaskEnd(commonTask.getId());
            // If a task for this URL and file is already running, the listener is only attached so
            // that this dialog receives its callbacks, and the user is told the download is in
            // progress. Otherwise the task is also enqueued.
            if (StatusUtil.getStatus(commonTask) != StatusUtil.Status.RUNNING) {
                FoxBaseDownloadUtils.getListenerManager().attachListener(commonTask, downloadListener1);
                FoxBaseDownloadUtils.getListenerManager().enqueueTaskWithUnifiedListener(commonTask, downloadListener1);
            } else {
                FoxBaseDownloadUtils.getListenerManager().attachListener(commonTask, downloadListener1);
                FoxBaseToastUtils.showShort("下载中...");
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * 已有下载好的安装包时通知H5，需要时显示通知并打开安装
     */
    private boolean toInstallApp(boolean isShowNotifition) {
        // Returns true only when the renamed "tm.apk" file exists, and always tells the page
        // downloadSuccess in that case. With the flag set, it also posts an install notification
        // at 100% and opens the file to start installation. Missing context, request, URL or file,
        // or any exception, gives false.
        try {
            if (FoxSDK.getContext() == null || newDownloadBean == null || FoxBaseCommonUtils.isEmpty(newDownloadBean.getUrl())) {
                return false;
            }
            File file = FoxBaseCommonUtils.checkFileExit("tm", FoxBaseEncryptUtils.encryptMD5ToString(newDownloadBean.getUrl()) + "tm.apk");
            if (file == null || !file.exists()) {
                return false;
            }
            mWebView.loadUrl("javascript:downloadSuccess()");
            if (isShowNotifition) {
                String applicationName = "立即安装";
                String tmContent = "下载安装即可";
                String packageName = "";
                int progress = 100;
                applicationName = !FoxCommonUtils.isEmpty(newDownloadBean.getApplicationName()) ? newDownloadBean.getApplicationName() : applicationName;
                packageName = !FoxCommonUtils.isEmpty(newDownloadBean.getPackageName()) ? newDownloadBean.getPackageName() : packageName;
                String tmId = !FoxCommonUtils.isEmpty(newDownloadBean.getTmId()) ? newDownloadBean.getTmId() : "";
                // 显示通知栏
                FoxCommonUtils.showChannelNewNotification(FoxSDK.getContext(), "0", applicationName, tmContent, packageName, progress, file, tmId, R.drawable.fox_notification_install);
                // 打开安装
                FoxBaseAppUtil.openFile(FoxSDK.getContext(), file);
            }
            return true;
        } catch (Exception e) {
            e.printStackTrace();
            return false;
        }
    }

    /**
     * 读取apk文件的包名
     */
    private String getPackageName(String apkPath) {
        // Returns an empty string for an empty path or for a file that is not an APK.
        // getActivity() must be non-null here, so it is called only while the fragment is
        // attached.
        String packageName = "";
        if (TextUtils.isEmpty(apkPath)) {
            return packageName;
        }
        //apkInfo 为空时表示文件并非apk文件
        PackageManager packageManager = getActivity().getPackageManager();
        PackageInfo packageInfo = packageManager.getPackageArchiveInfo(apkPath, PackageManager.GET_ACTIVITIES);
        if (packageInfo != null) {
            packageName = packageInfo.applicationInfo.packageName;
        }
        return packageName;
    }

    /**
     * Returns false when the package name is empty, when the flag is false, or when the app is not
     * installed. Otherwise it posts an "open" notification and returns the result of openOtherApp,
     * so a failed launch falls through to the install and download steps in downloadState.
     */
    private boolean toOpenApp(boolean isShowNotificiteion) {
        try {
            if (FoxSDK.getContext() == null || newDownloadBean == null || FoxBaseCommonUtils.isEmpty(newDownloadBean.getPackageName())) {
                return false;
            }
            if (!isShowNotificiteion || !FoxBaseAppUtil.isAppInstall(FoxSDK.getContext(), newDownloadBean.getPackageName())) {
                return false;
            }

            String applicationName = "打开应用领奖";
            String tmContent = "应用已安装完毕,快打开领奖吧!";
            String packageName = "";
            int progress = 100;
            applicationName = !FoxCommonUtils.isEmpty(newDownloadBean.getApplicationName()) ? newDownloadBean.getApplicationName() : applicationName;
            packageName = !FoxCommonUtils.isEmpty(newDownloadBean.getPackageName()) ? newDownloadBean.getPackageName() : packageName;
            String tmId = !FoxCommonUtils.isEmpty(newDownloadBean.getTmId()) ? newDownloadBean.getTmId() : "";
            // 显示通知栏
            FoxCommonUtils.showChannelNewNotification(FoxSDK.getContext(), "0", applicationName, tmContent, packageName, progress, null, tmId, R.drawable.fox_notification_open);

            return FoxBaseAppUtil.openOtherApp(FoxSDK.getContext(), newDownloadBean.getPackageName());
        } catch (Exception e) {
            e.printStackTrace();
            return false;
        }
    }

    @Override
    public void onDismiss(DialogInterface dialog) {
        super.onDismiss(dialog);
    }

    /**
     * Adds the fragment with commitAllowingStateLoss so it can be shown even after the host has
     * saved its state. Any exception is printed and swallowed, so a failed show goes unnoticed by
     * the caller.
     */
    public void showAllowingStateLoss(FragmentManager fragmentManager, String tag) {
        try {
            FragmentTransaction ft = fragmentManager.beginTransaction();
            ft.add(this, tag);
            //提交内容，不使用commit
            ft.commitAllowingStateLoss();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
}
