/*
 * Shows a full-screen dialog that hosts a web page and lets that page drive app download, install,
 * launch and report actions through a JavaScript bridge. onCreateView inflates the layout,
 * configures the WebView and its clients, loads the URL from the arguments and registers a
 * package-install receiver. After that, the page calls the bridge, whose methods post their work
 * to the UI thread to start downloads, open more dialogs, send report requests or dismiss. A
 * download is saved under the MD5 of its URL and renamed with a "tm.apk" suffix once complete, and
 * later install checks look only for that renamed file. packageName, downloadUrl and
 * needDownloadProgress are shared by these paths, and setDialogState must be called before the
 * view is created.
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
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.net.Uri;
import android.net.http.SslError;
import android.os.Build;
import android.os.Bundle;
import android.os.Message;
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
import android.webkit.WebResourceError;
import android.webkit.WebResourceRequest;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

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
import com.selbevia.midunovel.view.video.utils.FoxGsonUtil;
import com.selbevia.midunovel.view.video.utils.FoxSdkWebView;
import com.liulishuo.okdownload.DownloadTask;
import com.liulishuo.okdownload.StatusUtil;
import com.liulishuo.okdownload.core.cause.EndCause;
import com.liulishuo.okdownload.core.cause.ResumeFailedCause;
import com.liulishuo.okdownload.core.listener.DownloadListener1;
import com.liulishuo.okdownload.core.listener.assist.Listener1Assist;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * Callers build it with newInstance and a bundle holding KEY_URL, may call setDialogState and
 * needShowAnimation, then add it with showAllowingStateLoss.
 */
public class FoxWebViewDialog extends DialogFragment {

    /**
     * @param dialogState dialog类型：0：详情风格，1：视频风格
     */

    public void setDialogState(int dialogState) {
        this.dialogState = dialogState;
    }

    /**
     * Read only in onCreateView and initWebView, so changing it after the view exists has no
     * effect on layout or loader styling.
     */
    private int dialogState;

    /**
     * When false (the default), initView applies the FragmentDialogAnimation window animation and
     * shows the back button. Dialogs spawned from a page set it true, so they get neither.
     */
    private boolean needShowAnimation = false;
    /**
     * Bundle key that initView reads for the page to load; the same key is used when a child
     * dialog is spawned.
     */
    public static final String KEY_URL = "url";

    private FoxSdkWebView mWebView;
    private RelativeLayout errorRelativeLayout;

    private String mUrl;
    // TAHandler serves only pages on the host the dialog was opened at (set at each page start)
    private volatile boolean mPageTrusted = true;
    /**
     * Set by the page through videoStart. Once it is true, the back key with no history left calls
     * the page's setGoBackCb() instead of letting the dialog close.
     */
    private boolean needBackData = false;
    /**
     * Set true by the page's download request. While it is false, none of the downloadProgress,
     * installApp or openApp calls are sent back into the page.
     */
    private boolean needDownloadProgress = false;
    private DialogInterface.OnDismissListener onDismissListener;
    private OnDialogMessage onDialogMessage;
    /**
     * Package and URL of the last download request; onResume, the install receiver and the
     * install-file checks compare against these.
     */
    private String packageName;
    private String downloadUrl;
    /**
     * Passed to the page's getMessage function once the page reaches full progress.
     */
    private String h5Data;
    private FoxGifView foxGifView;
    private ImageButton topBackBtn;
    private TextView loadingText;
    private TextView mTextView;
    private LinearLayout topLinearLayout;
    private ImageView backBtn;
    private ImageView backgroundView;
    /**
     * Replaced on every newsToNewWebView call; a null or empty argument leaves it empty.
     */
    private List<String> interceptList = new ArrayList<>();


    public void needShowAnimation(boolean needShowAnimation) {
        this.needShowAnimation = needShowAnimation;
    }

    public FoxWebViewDialog setOnDismissListener(DialogInterface.OnDismissListener listener) {
        this.onDismissListener = listener;
        return this;
    }

    public FoxWebViewDialog setOnMessageListener(OnDialogMessage onDialogMessage) {
        this.onDialogMessage = onDialogMessage;
        return this;
    }

    public static FoxWebViewDialog newInstance(Bundle bundle) {
        FoxWebViewDialog dialog = new FoxWebViewDialog();
        dialog.setArguments(bundle);
        return dialog;
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The style must be set before the dialog is created, which happens after onCreate, so it
        // is set here.
        setStyle(DialogFragment.STYLE_NO_TITLE, R.style.FoxDialogFragmentStyle);
    }


    @Override
    public void onStart() {
        // By onStart the dialog window exists, and MATCH_PARENT on both axes makes the dialog fill
        // the screen.
        super.onStart();
        Dialog dialog = getDialog();
        if (null != dialog) {
            Window window = dialog.getWindow();
            if (null != window) {
                window.setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
            }
        }
    }

    public void setH5Data(String h5Data) {
        // Empty input is ignored, so an earlier non-empty value is kept.
        if (TextUtils.isEmpty(h5Data))
            return;
        this.h5Data = h5Data;
    }

    /**
     * Receives the non-empty result that the page passes to closeWebView, just before the dialog
     * dismisses.
     */
    public interface OnDialogMessage {
        void closeMessage(String result);
    }

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        View view = inflater.inflate(initRootView(), container, false);
        mWebView = view.findViewById(R.id.webView);
        // The two GIF views swap roles by style. In state 0 the centered GIF is the loader and the
        // other is hidden; in any other state the non-centered one is used and the centered one is
        // hidden.
        foxGifView = view.findViewById(dialogState == 0 ? R.id.fox_image_main_gif_center : R.id.fox_image_main_gif);
        FoxGifView foxGif = view.findViewById(dialogState == 0 ? R.id.fox_image_main_gif : R.id.fox_image_main_gif_center);
        foxGif.setVisibility(View.GONE);
        backgroundView = view.findViewById(R.id.fox_iv_background);
        backBtn = view.findViewById(R.id.iv_back);
        errorRelativeLayout = view.findViewById(R.id.fox_errorPage);
        topBackBtn = view.findViewById(R.id.browser_controller_back);
        loadingText = view.findViewById(R.id.fox_image_main_gif_center_text);
        topLinearLayout = view.findViewById(R.id.top);
        mTextView = view.findViewById(R.id.browser_controller_title);
        // The title bar with back, close and title exists only in state 0.
        topLinearLayout.setVisibility(dialogState == 0 ? View.VISIBLE : View.GONE);
        view.findViewById(R.id.browser_controller_close).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dismissAllowingStateLoss();
            }
        });
        // initWebView must run before initView, because initView loads the URL and the clients
        // must already be attached. The receiver registered here is removed in onDestroy.
        initWebView();
        initView();
        setInstallBroadcastReceiver();
        return view;
    }

    @Override
    public void onResume() {
        super.onResume();
        // When returning from an installer or another app, this only updates the page. If the
        // package is now installed it sends openApp; otherwise, if the completed APK exists, it
        // sends installApp. Because both calls pass false, nothing is launched again.
        if (TextUtils.isEmpty(packageName))
            return;
        if (toOpenApp(false, packageName)) {
            return;
        }
        if (toInstallApp(false, packageName)) {
            return;
        }
    }

    private int initRootView() {
        return R.layout.fox_dialog_webview;
    }

    @SuppressLint("SetJavaScriptEnabled")
    private void initWebView() {
        // JavaScript must be on for the page to reach the bridge registered on the next line.
        mWebView.getSettings().setJavaScriptEnabled(true);
        // Bridge methods are invoked on a WebView background thread, which is why TAHandler posts
        // UI work through runOnUiThread.
        mWebView.addJavascriptInterface(new TAHandler(), "TAHandler");
        mWebView.setScrollBarStyle(WebView.SCROLLBARS_INSIDE_OVERLAY);
        mWebView.getSettings().setDefaultTextEncodingName("UTF-8");
        // Pages are always fetched from the network rather than the cache.
        mWebView.getSettings().setCacheMode(WebSettings.LOAD_NO_CACHE);
        mWebView.getSettings().setBuiltInZoomControls(false);
        mWebView.getSettings().setSupportMultipleWindows(true);
        mWebView.getSettings().setUseWideViewPort(true);
        mWebView.getSettings().setLoadWithOverviewMode(true);
        mWebView.getSettings().setSupportZoom(false);
        // A fixed suffix is appended to the shared user agent; report requests send the same base
        // agent without it.
        mWebView.getSettings().setUserAgentString(FoxBaseCommonUtils.getUserAgent() + ";duiba882");
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            // setSafeBrowsingEnabled exists only from API 26, hence the version guard.
            mWebView.getSettings().setSafeBrowsingEnabled(false);
        }
        mWebView.getSettings().setPluginState(WebSettings.PluginState.ON);
        mWebView.getSettings().setDomStorageEnabled(true);
        mWebView.getSettings().setTextZoom(100);
        mWebView.getSettings().setLoadsImagesAutomatically(true);
        // Lets media start without a tap, so video pages can autoplay.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1) {
            mWebView.getSettings().setMediaPlaybackRequiresUserGesture(false);
        }

        mWebView.setWebChromeClient(new WebChromeClient() {

            // Because multiple windows are enabled, window.open and target-blank links land here.
            // A throwaway WebView is returned through the transport so the request goes ahead. Its
            // first navigation is caught by its own client and opened as a new FoxWebViewDialog,
            // and the throwaway view is never shown.
            @Override
            public boolean onCreateWindow(WebView view, boolean isDialog,
                                          boolean isUserGesture, Message resultMsg) {
                WebView newWebView = new WebView(getContext());
                WebView.WebViewTransport transport = (WebView.WebViewTransport) resultMsg.obj;
                transport.setWebView(newWebView);
                resultMsg.sendToTarget();
                newWebView.setWebViewClient(new WebViewClient() {

                    @Override
                    public boolean shouldOverrideUrlLoading(WebView view, String url) {
                        try {
                            Bundle bundle = new Bundle();
                            bundle.putString(KEY_URL, url);
                            FoxWebViewDialog dialog = newInstance(bundle);
                            String tag = FoxWebViewDialog.class.getSimpleName();
                            dialog.needShowAnimation(true);
                            // The cast fails if the context is not a FragmentActivity; the
                            // exception is caught and the link is still consumed.
                            dialog.showAllowingStateLoss(((FragmentActivity) getContext()).getSupportFragmentManager(), tag);
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                        return true;
                    }
                });
                return true;
            }

            @Nullable
            @Override
            public Bitmap getDefaultVideoPoster() {
                // Falls back to the bundled poster only when the system supplies none and the
                // fragment is still attached.
                if (super.getDefaultVideoPoster() == null) {
                    if (getContext() != null) {
                        return BitmapFactory.decodeResource(getContext().getResources(), R.drawable.video_poster);
                    }
                }
                return super.getDefaultVideoPoster();
            }
        });


        mWebView.setWebViewClient(new WebViewClient() {

            @Override
            public void onPageStarted(WebView view, String url, Bitmap favicon) {
                super.onPageStarted(view, url, favicon);
                mPageTrusted = TextUtils.equals(Uri.parse(url).getHost(), Uri.parse(mUrl).getHost());
                // Each new load hides the error overlay left by a previous failure.
                errorRelativeLayout.setVisibility(View.GONE);
            }

            @Override
            public void onPageFinished(WebView view, String url) {
                super.onPageFinished(view, url);
                try {
                    if (null == mWebView) {
                        return;
                    }
                    String title = mWebView.getTitle();
                    // Titles of nine or more characters are cut to seven plus "...". For example,
                    // "Chapter Ten" (11 characters) becomes "Chapter...", while an eight-character
                    // title is shown whole.
                    if (!TextUtils.isEmpty(title))
                        if (title.length() >= 9) {
                            if (null != mTextView)
                                mTextView.setText(title.substring(0, 7) + "...");
                        } else {
                            if (null != mTextView)
                                mTextView.setText(title);
                        }
                    // The finish callback can fire before loading is truly done, so data is pushed
                    // only at 100. If setH5Data was never given a value, the literal text null is
                    // passed to getMessage.
                    if (mWebView.getProgress() == 100) {
                        mWebView.loadUrl("javascript:getMessage('" + h5Data + "')");
                        // One 800 ms fade is shared by the GIF, background and text so they
                        // disappear together; all three are hidden only when it ends.
                        AlphaAnimation alphaAnimation = new AlphaAnimation(1f, 0);
                        alphaAnimation.setDuration(800);
                        alphaAnimation.setAnimationListener(new Animation.AnimationListener() {
                            @Override
                            public void onAnimationStart(Animation animation) {

                            }

                            @Override
                            public void onAnimationEnd(Animation animation) {
                                foxGifView.setVisibility(View.GONE);
                                backgroundView.setVisibility(View.GONE);
                                loadingText.setVisibility(View.GONE);
                            }

                            @Override
                            public void onAnimationRepeat(Animation animation) {

                            }
                        });
                        foxGifView.startAnimation(alphaAnimation);
                        backgroundView.startAnimation(alphaAnimation);
                        loadingText.startAnimation(alphaAnimation);
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }

            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String url) {
                try {
                    if (url == null) return false;

                    if (super.shouldOverrideUrlLoading(view, url)) {
                        return true;
                    }
                    if (url.startsWith("http:") || url.startsWith("https:")) {
                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                            return false;
                        }
                        if (mWebView != null) {
                            mWebView.loadUrl(url);
                        }
                        return true;
                    }
                    try {
                        FoxBaseCommonUtils.startActivity(FoxBaseUtils.getApp(), Uri.parse(url));
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }

                return true;
            }

            @Override
            public void onReceivedSslError(WebView view, SslErrorHandler handler, SslError error) {
                handler.cancel();
            }

            @Override
            public void onReceivedError(WebView view, WebResourceRequest request, WebResourceError error) {
                super.onReceivedError(view, request, error);
                // On API 23 and later this fires for subresource failures too, and each one shows
                // the overlay; onPageStarted hides it again on the next load.
                errorRelativeLayout.setVisibility(View.VISIBLE);
            }
        });

        // Loader styling per state: a white background, round GIF and text for state 0, and a
        // black background with the video GIF otherwise.
        backgroundView.setBackgroundColor(dialogState == 0 ? Color.WHITE : Color.BLACK);
        foxGifView.setGifResource(dialogState == 0 ? R.drawable.fox_round_loading : R.drawable.fox_video_loading);
        loadingText.setVisibility(dialogState == 0 ? View.VISIBLE : View.GONE);
    }

    private void initView() {
        getDialog().setOnKeyListener(new DialogInterface.OnKeyListener() {
            @Override
            public boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event) {
                // Acting only on ACTION_UP handles each press once. Returning false lets the
                // dialog's own back handling run, which closes it.
                if (keyCode == KeyEvent.KEYCODE_BACK && event.getAction() == KeyEvent.ACTION_UP) {
                    if (mWebView != null && mWebView.canGoBack()) {
                        mWebView.goBack();
                        return true;
                    } else if (mWebView != null && needBackData) {
                        mWebView.loadUrl("javascript:setGoBackCb()");
                        return true;
                    }
                }
                return false;
            }
        });

        try {
            Bundle bundle = getArguments();
            if (null == bundle) {
                return;
            }
            // If the argument URL is empty nothing loads, and the loader stays on screen.
            mUrl = bundle.getString(KEY_URL);
            if (!FoxBaseCommonUtils.isEmpty(mUrl)) {
                mWebView.loadUrl(mUrl);
            }
            // The enter/exit animation and back button apply only to dialogs not marked with
            // needShowAnimation.
            if (!needShowAnimation &&
                    getDialog() != null && getDialog().getWindow() != null) {
                getDialog().getWindow().getAttributes().windowAnimations = R.style.FragmentDialogAnimation;
                backBtn.setVisibility(View.VISIBLE);
            }
            backBtn.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    dismissAllowingStateLoss();
                }
            });
            // The title-bar back button steps back through history first and closes only when no
            // history is left.
            topBackBtn.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (mWebView != null && mWebView.canGoBack()) {
                        mWebView.goBack();
                    } else {
                        dismissAllowingStateLoss();
                    }
                }
            });
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * The order matters: an installed app wins over a leftover APK, and an existing completed APK
     * wins over a fresh download. Each step returns once it has handled the request.
     */
    private void downloadState(boolean needDownloadProgress, String url, String packageName) {
        this.needDownloadProgress = needDownloadProgress;
        this.downloadUrl = url;
        this.packageName = packageName;
        try {
            if (toOpenApp(true, packageName)) {
                return;
            }
            if (toInstallApp(true, packageName)) {
                return;
            }
            dealDownload(url, packageName);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * JavaScript-facing object registered as "TAHandler". Each method runs on the bridge thread,
     * returns early when the fragment has no context, and casts that context to Activity to post
     * work to the UI thread.
     */
    public class TAHandler {
        @JavascriptInterface
        public void download(String data) {
            // Calls are ignored when the page is off the original host, the data is empty or the
            // fragment is detached.
            if (!mPageTrusted || TextUtils.isEmpty(data) || getContext() == null) return;
            // The JSON becomes a NewDownloadBean; a null result stops the request before any state
            // is touched.
            NewDownloadBean bean = FoxGsonUtil.GsonToBean(data, NewDownloadBean.class);
            if (bean == null) {
                return;
            } else {
                ((Activity) getContext()).runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        downloadState(true, bean.getUrl(), bean.getPackageName());
                    }
                });
            }

        }

        @JavascriptInterface
        public void close() {
            if (getContext() == null) return;
            ((Activity) getContext()).runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    // Skips the dismiss when the fragment is hidden.
                    if (!isHidden()) {
                        dismissAllowingStateLoss();
                    }
                }
            });
        }

        @JavascriptInterface
        public void closeWebView(final String result) {
            if (getContext() == null) return;
            ((Activity) getContext()).runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    // The listener hears only non-empty results and is notified before the
                    // dismiss.
                    if (null != onDialogMessage && !TextUtils.isEmpty(result)) {
                        onDialogMessage.closeMessage(result);
                    }
                    if (!isHidden()) {
                        dismissAllowingStateLoss();
                    }
                }
            });
        }

        @JavascriptInterface
        //网页回调开始
        public void videoStart() {
            // Runs on the bridge thread without posting, since it only sets the flag that the
            // back-key handler reads.
            needBackData = true;
        }

        @JavascriptInterface
        public void toNewWebView(final String url, int state) {
            if (!mPageTrusted || TextUtils.isEmpty(url))
                return;
            ((Activity) getContext()).runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    try {
                        Bundle bundle = new Bundle();
                        bundle.putString(KEY_URL, url);
                        FoxWebViewDialog dialog = newInstance(bundle);
                        String tag = FoxWebViewDialog.class.getSimpleName();
                        dialog.needShowAnimation(true);
                        dialog.setDialogState(state);
                        dialog.showAllowingStateLoss(((FragmentActivity) getContext()).getSupportFragmentManager(), tag);
                        dialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
                            @Override
                            public void onDismiss(DialogInterface dialog) {

                            }
                        }).setOnMessageListener(new OnDialogMessage() {
                            @Override
                            public void closeMessage(String result) {

                            }
                        });

                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            });
        }

        @JavascriptInterface
        public void newsToNewWebView(String intercepts) {
            interceptList.clear();
            if (!TextUtils.isEmpty(intercepts)) {
                // For example, "a;b" becomes the list [a, b].
                String[] data = intercepts.split(";");
                List<String> list = Arrays.asList(data);
                // a mutable copy, so the next call can clear it
                interceptList = new ArrayList<>(list);
            }

        }

        @JavascriptInterface
        public void sendReport(String msg) {
            // The message must parse into a bean with a URL, otherwise nothing is sent.
            if (!mPageTrusted || TextUtils.isEmpty(msg) || getContext() == null) return;
            final NewDownloadBean bean = FoxGsonUtil.GsonToBean(msg, NewDownloadBean.class);
            if (bean == null || TextUtils.isEmpty(bean.getUrl())) {
                return;
            }
            ((Activity) getContext()).runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    sendReportRequest(bean);
                }
            });


        }
    }

    private void sendReportRequest(final NewDownloadBean bean) {
        // State 1 sends a GET and state 2 a POST to the bean's URL; any other state sends nothing.
        // Only success or failure is logged, and the response body is not used.
        switch (bean.getState()) {
            case 1:
                OkGo.<String>get(bean.getUrl()).headers("User-Agent", FoxBaseCommonUtils.getUserAgent()).execute(new StringCallback() {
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
            default:
                break;
        }
    }

    /**
     * Stops when the URL is empty or a completed APK already exists. Otherwise it downloads to the
     * "tm" directory as MD5(url)+".apk". Completion is not reused, so an earlier finished file is
     * fetched again, over three connections, with callbacks on the UI thread.
     */
    private void dealDownload(String url, String packageName) {
        try {
            if (FoxBaseCommonUtils.isEmpty(url)) {
                return;
            }
            if (FoxBaseCommonUtils.isEmpty(url)) {
                return;
            }
            if (toInstallApp(true, packageName)) {
                return;
            }
            // When setMinIntervalMillisCallbackProcess is called twice, the later value of 300 ms
            // is the one in effect for progress callbacks.
            commonTask = new DownloadTask.Builder(url, FoxBaseCommonUtils.getDownLoadPath("tm"),
                    FoxBaseEncryptUtils.encryptMD5ToString(url) + ".apk")
                    .setMinIntervalMillisCallbackProcess(30)
                    .setPassIfAlreadyCompleted(false)
                    .setAutoCallbackToUIThread(true)
                    .setConnectionCount(3)
                    .setMinIntervalMillisCallbackProcess(300)
                    .build();

            // Tag key 1 carries the MD5 of the URL alongside the task.
            commonTask.addTag(1, FoxBaseEncryptUtils.encryptMD5ToString(url));  //附加的临时数据

            //判断这个task的状态 附加listener将数据回调到ui线程
            FoxBaseDownloadUtils.getListenerManager().addAutoRemoveListenersWhenTaskEnd(commonTask.getId());  //在任务结束的时候自动将所有的listener移除

            // A second request for a URL already downloading only attaches the listener and shows
            // a toast, so the same file is not queued twice.
            if (StatusUtil.getStatus(commonTask) != StatusUtil.Status.RUNNING) {     //如果没有在执行任务，同时将这个downloadListener附加到这个Task上
                FoxBaseDownloadUtils.getListenerManager().attachListener(commonTask, downloadListener1);
                FoxBaseDownloadUtils.getListenerManager().enqueueTaskWithUnifiedListener(commonTask, downloadListener1); //入队这个任务， 同时设置unifiedListener
            } else {
                FoxBaseDownloadUtils.getListenerManager().attachListener(commonTask, downloadListener1);
                FoxBaseToastUtils.showShort("下载中...");
            }

        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * The last task built by dealDownload; taskEnd cancels it when a download ends with an error.
     */
    public DownloadTask commonTask;

    /**
     * Looks only for the renamed "<md5>tm.apk", which exists only after a completed download was
     * renamed. It returns true when that file exists, opening the installer if openApp is set and
     * telling the page installApp. It returns false when no download URL has been recorded yet.
     */
    private boolean toInstallApp(boolean openApp, String packageName) {
        try {
            if (FoxSDK.getContext() == null) {
                return false;
            }
            if (FoxBaseCommonUtils.isEmpty(downloadUrl)) {
                return false;
            } else {
                File file = FoxBaseCommonUtils.checkFileExit("tm", FoxBaseEncryptUtils.encryptMD5ToString(downloadUrl) + "tm.apk");
                if (file == null || !file.exists()) {
                    return false;
                } else {
                    if (openApp) {
                        FoxBaseAppUtil.openFile(FoxSDK.getContext(), file);
                    }
                    if (needDownloadProgress) {
                        mWebView.loadUrl("javascript:installApp()");
                    }
                    return true;
                }

            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return false;
    }


    /**
     * Callbacks arrive on the UI thread because the task was built with auto UI callbacks. Start
     * toasts and progress updates are dropped while the dialog is not showing.
     */
    private DownloadListener1 downloadListener1 = new DownloadListener1() {


        @Override
        public void taskStart(@NonNull DownloadTask task, @NonNull Listener1Assist.Listener1Model model) {
            try {
                if (getDialog() == null || !getDialog().isShowing()) {
                    return;
                }
                FoxBaseToastUtils.showShort("开始下载");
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
                if (getDialog() == null || !getDialog().isShowing()) {
                    return;
                }
                if (totalLength > 0) {
                    // Computed in long arithmetic, so large files do not overflow. For example,
                    // 5,000,000 of 20,000,000 bytes gives 500,000,000 / 20,000,000 = 25. An
                    // unknown length of 0 is skipped, which avoids dividing by zero.
                    int progress = (int) ((currentOffset * 100) / totalLength);
                    if (needDownloadProgress) {
                        mWebView.loadUrl("javascript:downloadProgress(" + progress + ")");
                    }
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        @Override
        public void taskEnd(@NonNull DownloadTask task, @NonNull EndCause cause, @Nullable Exception realCause, @NonNull Listener1Assist.Listener1Model model) {
            try {
                task.cancel();
                // On an error the partial "<md5>.apk" is deleted, so the next attempt starts over.
                // End causes other than ERROR and COMPLETED change nothing.
                if (cause.name().contains(EndCause.ERROR.name())) {
                    if (commonTask != null) {
                        commonTask.cancel();
                    }
                    File file = FoxBaseCommonUtils.checkFileExit("tm", FoxBaseEncryptUtils.encryptMD5ToString(downloadUrl) + ".apk");
                    if (file != null && file.exists()) {
                        FoxBaseFileUtils.delete(file);
                    }
                } else if (cause.name().contains(EndCause.COMPLETED.name())) {
                    File file = FoxBaseCommonUtils.checkFileExit("tm", FoxBaseEncryptUtils.encryptMD5ToString(downloadUrl) + ".apk");
                    if (file != null && file.exists()) {
                        // When the page gave no package name, it is read from the APK so that the
                        // install receiver can match the package later.
                        if (TextUtils.isEmpty(packageName)) {
                            packageName = getPackageName(file.getPath());
                        }
                        // The rename marks the file as complete for toInstallApp. If the rename
                        // fails, the installer is opened on the original file instead.
                        boolean isRename = FoxBaseFileUtils.rename(file, FoxBaseEncryptUtils.encryptMD5ToString(downloadUrl) + "tm.apk");
                        if (isRename) {
                            File loadFile = FoxBaseCommonUtils.checkFileExit("tm", FoxBaseEncryptUtils.encryptMD5ToString(downloadUrl) + "tm.apk");
                            if (loadFile != null && loadFile.exists()) {
                                FoxBaseAppUtil.openFile(FoxBaseUtils.getApp(), loadFile);
                                if (needDownloadProgress) {
                                    mWebView.loadUrl("javascript:installApp()");
                                }
                            }
                        } else {
                            FoxBaseAppUtil.openFile(FoxBaseUtils.getApp(), file);
                            if (needDownloadProgress) {
                                mWebView.loadUrl("javascript:installApp()");
                            }
                        }
                    }
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    };

    /**
     * Listens for package added, replaced and removed broadcasts; only "added" is acted on. The
     * receiver is registered on the activity and unregistered in onDestroy.
     */
    private void setInstallBroadcastReceiver() {
        IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction(Intent.ACTION_PACKAGE_ADDED);
        intentFilter.addAction(Intent.ACTION_PACKAGE_REPLACED);
        intentFilter.addAction(Intent.ACTION_PACKAGE_REMOVED);
        intentFilter.addDataScheme("package");
        if (getActivity() != null)
            getActivity().registerReceiver(mInstallAppBroadcastReceiver, intentFilter);
    }

    private BroadcastReceiver mInstallAppBroadcastReceiver = new BroadcastReceiver() {
        public void onReceive(Context context, Intent intent) {
            if (intent == null) {
                return;
            }

            String action = intent.getAction();
            if (Intent.ACTION_PACKAGE_ADDED.equals(action)) {
                if (intent.getData() == null) {
                    return;
                }
                // For data such as package:com.example.app, the scheme-specific part is the bare
                // package name.
                String packageName = intent.getData().getSchemeSpecificPart();
                // The page is told openApp only when the installed package matches the one from
                // the last download request.
                if (!TextUtils.isEmpty(FoxWebViewDialog.this.packageName) && packageName.equals(FoxWebViewDialog.this.packageName)) {
                    if (needDownloadProgress) {
                        mWebView.loadUrl("javascript:openApp()");
                    }
                }
            }
        }
    };

    /**
     * Reads the package from the APK archive without installing it. It returns an empty string for
     * an empty path or an unreadable archive, and it needs the fragment attached, because it uses
     * getActivity().
     */
    private String getPackageName(String apkFullPath) {
        String packageName = "";
        if (TextUtils.isEmpty(apkFullPath)) {
            return packageName;
        }
        PackageManager pManager = getActivity().getPackageManager();
        PackageInfo packageInfo = pManager.getPackageArchiveInfo(apkFullPath, PackageManager.GET_ACTIVITIES);

        if (packageInfo != null) {
            packageName = packageInfo.applicationInfo.packageName;
        }
        return packageName;
    }

    @Override
    public void onDestroy() {
        if (mInstallAppBroadcastReceiver != null && getActivity() != null) {
            getActivity().unregisterReceiver(mInstallAppBroadcastReceiver);
        }
        super.onDestroy();
    }

    /**
     * Returns true when the package is installed, launching it only when openApp is set and
     * telling the page openApp. It returns false for an empty name or a missing context.
     */
    private boolean toOpenApp(boolean openApp, String packageName) {
        try {
            if (FoxSDK.getContext() == null) {
                return false;
            }
            if (FoxBaseCommonUtils.isEmpty(packageName)) {
                return false;
            }
            if (FoxBaseAppUtil.isAppInstall(FoxSDK.getContext(), packageName)) {
                if (openApp) {
                    FoxBaseAppUtil.openOtherApp(FoxSDK.getContext(), packageName);
                }
                if (needDownloadProgress) {
                    mWebView.loadUrl("javascript:openApp()");
                }
                return true;
            }
            return false;
        } catch (Exception e) {
            e.printStackTrace();
        }
        return false;
    }

    //关闭的时候回调
    @Override
    public void onDismiss(DialogInterface dialog) {
        // The caller's listener runs after the fragment's own dismiss handling.
        super.onDismiss(dialog);
        if (onDismissListener != null) {
            onDismissListener.onDismiss(dialog);
        }
    }

    /**
     * Adding the fragment with commitAllowingStateLoss lets it be shown even after the activity
     * saved its state, where a plain commit would throw. Any exception here is only printed, so
     * the dialog then simply does not appear.
     */
    public void showAllowingStateLoss(FragmentManager manager, String tag) {
        try {
            FragmentTransaction ft = manager.beginTransaction();
            ft.add(this, tag);
            ft.commitAllowingStateLoss();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

}
