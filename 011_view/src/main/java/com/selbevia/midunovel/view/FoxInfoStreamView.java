/*
 * Shows a full-width ad banner whose height follows the aspect ratio of its FoxSize, with a
 * WebView and a close button on top. loadAd reads the app key and secret from the manifest
 * meta-data, signs a POST with OkGo and, on success, keeps the parsed ad data in adData. A tap on
 * the WebView that moves less than clickSlop then notifies the listener, opens FoxActivity on the
 * ad's activity URL and reports the click once. The view registers with ListenerManager under a
 * random id so update can pass activity-close notices on to the listener, and destroy unregisters
 * it.
 */
package com.selbevia.midunovel.view;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.content.res.TypedArray;
import android.graphics.Bitmap;
import android.os.Build;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.util.DisplayMetrics;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;
import android.webkit.ConsoleMessage;
import android.webkit.JsResult;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import com.selbevia.midunovel.view.tools.DensityUtils;
import com.selbevia.midunovel.view.tools.FoxLogger;
import com.selbevia.midunovel.view.tools.UrlHelper;
import com.selbevia.midunovel.view.video.ListenerObserver;
import com.selbevia.midunovel.view.video.bean.FoxResponseBean;
import com.selbevia.midunovel.view.video.util.CommonUtils;
import com.selbevia.midunovel.view.video.util.GsonUtil;
import com.selbevia.midunovel.view.video.util.ListenerManager;
import com.lzy.okgo.OkGo;
import com.lzy.okgo.callback.StringCallback;
import com.lzy.okgo.model.Response;
import com.lzy.okgo.request.PostRequest;

import java.util.UUID;

public class FoxInfoStreamView extends RelativeLayout implements FoxViewControll, ListenerObserver {

    private WebView      webView;
    private ImageView    closeView;
    private FoxListener  listener;
    private FoxSize      size;
    private Context      context;
    private String       appKey;
    private String       appSecret;
    private String       userId;
    private int          adslotId;
    private int          nonce;
    private long         timestamp;
    private String       signature;
    private String       md;
    private String       imei;
    private FoxResponseBean response;
    private FoxResponseBean.DataBean adData;
    /**
     * Starts false and is set only after the first click report, so each instance reports a click
     * at most once even when tapped repeatedly.
     */
    private boolean clickReported = false;
    /**
     * A random UUID made in initView; it is both the ListenerManager key and the id handed to
     * FoxActivity.starActivity on each click.
     */
    private String observerId;
    private float downX;
    private float downY;
    private float upX;
    private float upY;
    /**
     * Largest finger movement, in pixels, between down and up that still counts as a tap: 20dp, so
     * on a density-3 screen it is 60 pixels.
     */
    private float clickSlop;

    public FoxInfoStreamView(Context context, FoxSize size) {
        super(context);
        this.context = context;
        this.size = size;
        initView(context);
        DisplayMetrics metrics = getResources().getDisplayMetrics();
        clickSlop = metrics.density * 20;
    }

    public FoxInfoStreamView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public FoxInfoStreamView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        this.context = context;
        // Must run before initView, because initView reads size to work out the banner height.
        applyAttributes(context, attrs, defStyle);
        initView(context);
    }

    private void applyAttributes(Context context, AttributeSet attrs, int defStyle) {
        TypedArray typedArray = context
                .obtainStyledAttributes(attrs, R.styleable.FoxInfoStreamView, defStyle, 0);
        // Attribute code 0 selects 750x420 and 1, the default when the attribute is absent,
        // selects 750x180; any other code falls back to 750x420.
        int sizeCode = typedArray.getInt(R.styleable.FoxInfoStreamView_foxNa_size, 1);
        switch (sizeCode) {
            case 0:
                size = FoxSize.TMNa_750_420;
                break;
            case 1:
                size = FoxSize.TMNa_750_180;
                break;
            default:
                size = FoxSize.TMNa_750_420;
                break;
        }
        DisplayMetrics metrics = getResources().getDisplayMetrics();
        clickSlop = metrics.density * 20;
        typedArray.recycle();
    }

    private WebChromeClient chromeClient = new WebChromeClient() {

        // Confirms every JavaScript alert at once and returns true, so the page never blocks on a
        // dialog.
        public boolean onJsAlert(WebView view, String url, String message, JsResult result) {
            result.confirm();
            return true;
        }

        @Override
        public boolean onConsoleMessage(ConsoleMessage consoleMessage) {
            // Returning false leaves console messages to the WebView's default handling.
            return false;
        }

    };

    @SuppressLint("ClickableViewAccessibility")
    private void initView(Context context) {
        observerId = UUID.randomUUID().toString();
        // Registered before any child view exists, so notices routed by this id reach update for
        // the whole life of the view until destroy.
        ListenerManager.getInstance().registrationObserver(observerId, this);
        // 创建子View
        if (getChildCount() == 0) {
            webView = new WebView(context);
            closeView = new ImageView(context);

            DisplayMetrics dm                                 = new DisplayMetrics();
            WindowManager windowManager                       = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
            windowManager.getDefaultDisplay().getMetrics(dm);
            int width                                         = dm.widthPixels;
            // Scales the FoxSize ratio to the screen width with integer division: a 1080-pixel
            // screen and 750x180 give 1080*180/750 = 259 pixels.
            int height                                        = dm.widthPixels * size.getHeight() / size.getWidth();
            LayoutParams layoutParams                         = new LayoutParams(width, height);
            setLayoutParams(layoutParams);
            LayoutParams webViewLayoutParams                  = new LayoutParams(LayoutParams.MATCH_PARENT, height);
            addView(webView, webViewLayoutParams);
            LayoutParams closeViewLayoutParams                = new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
            closeViewLayoutParams.addRule(ALIGN_PARENT_TOP);
            // Pins the close icon to the top-right corner over the WebView; the 5dp padding set
            // below enlarges its touch area.
            closeViewLayoutParams.addRule(ALIGN_PARENT_RIGHT, TRUE);
            addView(closeView, closeViewLayoutParams);
            int p                                             = DensityUtils.dp2px(this.context, 5.0f);
            closeView.setPadding(p, p, p, p);
            closeView.setImageResource(R.drawable.fox_close);
            // Tapping close tells the listener first and then hides the whole banner, not only the
            // icon.
            closeView.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (null != listener) {
                        listener.onCloseClick();
                    }
                    setVisibility(GONE);
                }
            });
        }

        WebSettings ws = webView.getSettings();
        // 设置字符编码
        ws.setSaveFormData(false);
        ws.setJavaScriptEnabled(true);
        ws.setSupportZoom(false);
        ws.setDefaultTextEncodingName("UTF-8");
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
            ws.setDisplayZoomControls(false);

        }
        ws.setCacheMode( WebSettings.LOAD_DEFAULT);
        ws.setLoadsImagesAutomatically(true);

        setScrollContainer(false);
        setVerticalScrollBarEnabled(false);
        setHorizontalScrollBarEnabled(false);
        // The banner stays hidden while a page loads and is shown only once the page has finished.
        webView.setWebViewClient(new WebViewClient() {
            @Override
            public void onPageStarted(WebView view, String url, Bitmap favicon) {
                super.onPageStarted(view, url, favicon);
                setVisibility(GONE);
            }

            public void onPageFinished(WebView view, String url) {
                setVisibility(VISIBLE);
            }
        });
        webView.setWebChromeClient(chromeClient);
        // Handles taps itself instead of relying on a click listener, since the WebView consumes
        // touches for the page.
        webView.setOnTouchListener(new OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                switch (event.getAction()) {
                    case MotionEvent.ACTION_DOWN:
                        downX = event.getX();
                        downY = event.getY();

                        break;
                    case MotionEvent.ACTION_UP:
                        upX = event.getX();
                        upY = event.getY();
                        // Counts as a tap only when both the horizontal and the vertical movement
                        // are under clickSlop; a scroll or drag is ignored.
                        if (Math.abs(upX - downX) < clickSlop && Math.abs(upY - downY) < clickSlop) {
                            // Taps before an ad response has arrived leave adData null and do
                            // nothing.
                            if (null != adData) {
                                if (null != listener) {
                                    listener.onAdClick();
                                }

                                String activityUrl = adData.getActivityUrl();
                                // The user id is appended only when both it and the activity URL
                                // are non-empty; otherwise the URL passes on unchanged.
                                if (CommonUtils.isEmpty(activityUrl) || CommonUtils.isEmpty(userId)) {

                                } else {
                                    // Chooses the separator by whether a query string exists:
                                    // "a?x=1" becomes "a?x=1&userId=u7", while "a" becomes
                                    // "a?userId=u7".
                                    if (activityUrl.contains("?")) {
                                        activityUrl = activityUrl + "&userId=" + userId;
                                    } else {
                                        activityUrl = activityUrl + "?userId=" + userId;
                                    }
                                }

                                // The URL goes through UrlHelper.buildUrl before FoxActivity is
                                // started with this view's observer id.
                                FoxActivity.starActivity(getContext(), observerId, UrlHelper.buildUrl(activityUrl), 5);
                                if (!clickReported) {
                                    reportEvent(1);
                                    clickReported = true;
                                }
                            }
                        }
                        break;
                    default:
                        break;
                }
                // Returning false lets the WebView still receive every touch event, so the page
                // keeps its own click and scroll behaviour.
                return false;
            }
        });
        // The banner starts hidden and becomes visible only when a WebView page finishes loading.
        setVisibility(GONE);
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // Forces an exact height from the given width using the same ratio. The division is
        // integer, so the fraction is dropped: 720*420/750 gives 403.
        super.onMeasure(widthMeasureSpec,
                        MeasureSpec.makeMeasureSpec(MeasureSpec.getSize(widthMeasureSpec) * size.getHeight() / size.getWidth(), MeasureSpec.EXACTLY));
    }

    @Override
    public void loadAd(int adslotId) {
        this.adslotId = adslotId;
        // Stores an empty user id, which keeps userId out of the request and out of click URLs.
        this.userId = "";
        requestAd(adslotId, userId);
    }

    @Override
    public void loadAd(int adslotId, String userId) {
        this.adslotId = adslotId;
        this.userId = userId;
        requestAd(adslotId, this.userId);
    }

    /**
     * 发起请求
     *
     * @param adslotId 广告位ID
     */
    private void requestAd(int adslotId, String userId) {
        try {
            ApplicationInfo appInfo = context.getPackageManager()
                    .getApplicationInfo(context.getPackageName(), PackageManager.GET_META_DATA);
            if (appInfo.metaData != null) {
                appKey = appInfo.metaData.getString("TUIA_APPKEY");
                appSecret = appInfo.metaData.getString("TUIA_APPSECRET");
            }
        } catch (PackageManager.NameNotFoundException ignored) {

        }
        // The key and secret are reread from the manifest on every request; a missing package
        // leaves the earlier values in place, and if the slot id is 0 or either value is empty the
        // method throws instead of sending.
        if (adslotId != 0 && !CommonUtils.isEmpty(appKey) && !CommonUtils.isEmpty(appSecret)) {
            md = CommonUtils.getMD(context);
            // Math.random() lies in [0, 1), so (r*9+1)*100000 lies in [100000, 1000000) and the
            // cast gives a six-digit nonce from 100000 to 999999.
            nonce = (int) ((Math.random() * 9 + 1) * 100000);
            timestamp = System.currentTimeMillis();
            // The signed string joins secret, md, nonce and timestamp in this fixed order, and the
            // same md, nonce and timestamp are sent below, so changing one side without the other
            // breaks the signature.
            signature = CommonUtils.sha1("appSecret=" + appSecret
                    + "&md=" + md
                    + "&nonce=" + nonce
                    + "&timestamp=" + timestamp);
            imei = CommonUtils.getIMEI(context);
            PostRequest postRequest = OkGo.<String>post("https://engine.adserver.example/index/serving")
                    .params("adslotId", adslotId)
                    .params("appKey", appKey)
                    .params("md", md)
                    .params("timestamp", timestamp)
                    .params("nonce", nonce)
                    .params("signature", signature)
                    .params("isimageUrl", "1")
                    .params("device_id", imei);
            // An empty user id is left out of the request rather than sent as an empty parameter.
            if (!CommonUtils.isEmpty(userId)) {
                postRequest.params("userId", userId);
            }
            postRequest.execute(new StringCallback() {
                @Override
                public void onSuccess(Response<String> response) {
                    if (null != response) {
                        String data = response.body();
                        if (!CommonUtils.isEmpty(data)) {
                            // Only a non-empty body is parsed; a response whose data is null is
                            // kept in the response field but leaves adData as it was.
                            FoxInfoStreamView.this.response = GsonUtil.GsonToBean(data, FoxResponseBean.class);
                            if (null != FoxInfoStreamView.this.response.getData()) {
                                adData = FoxInfoStreamView.this.response.getData();

                                if (!TextUtils.isEmpty(adData.getImageUrl())) {
                                }

                                // Once an ad is received the close button is hidden, so the banner
                                // can no longer be dismissed by the user.
                                if (null != closeView) {
                                    closeView.setVisibility(View.GONE);
                                }
                            }
                        } else {
                            // An empty body counts as a failed load and is reported to the
                            // listener like a network error.
                            FoxLogger.jLog().e((null != response) ? response.getException() : "response.body() is empty");
                            if (null != listener) {
                                listener.onFailedToReceiveAd();
                            }
                        }
                    }
                }

                @Override
                public void onError(Response<String> response) {
                    super.onError(response);
                    // Logs the error body, or "onError" when the response is null, before the
                    // listener is told.
                    FoxLogger.jLog().e((null != response) ? response.body() : "onError");
                    if (null != listener) {
                        listener.onFailedToReceiveAd();
                    }
                }
            });
        } else {
            // Thrown on the calling thread, so loadAd fails at once instead of reporting through
            // onFailedToReceiveAd.
            throw new IllegalStateException("app_key app_secret or adslot_id not set");
        }
    }


    /**
     * 上报行为
     *
     * @param logType 0-曝光, 1-点击
     */
    private void reportEvent(int logType) {
        // Reporting needs a received ad and the same slot id and credentials used for the request;
        // otherwise nothing is sent.
        if (null == adData || adslotId == 0 || CommonUtils.isEmpty(appKey) || CommonUtils.isEmpty(appSecret)) {
            return;
        }
        String url = null;
        // logType 0 uses the exposure URL and 1 the click URL; any other value leaves url null, so
        // the next check returns.
        if (logType == 0) {
            url = adData.getReportExposureUrl();
        } else if (logType == 1) {
            url = adData.getReportClickUrl();
        }
        if (CommonUtils.isEmpty(url)) {
            return;
        }
        // The report carries the ad's sckId and extDesc from the ad response; its reply is only
        // logged and does not change any state.
        OkGo.<String>post(url)
                .params("appKey", appKey)
                .params("adslotId", adslotId)
                .params("logType", logType)
                .params("sckId", adData.getSckId())
                .params("device_id", CommonUtils.getIMEI(context))
                .params("extParams", adData.getExtDesc())
                .execute(new StringCallback() {
                    @Override
                    public void onSuccess(Response<String> response) {
                        // Both branches only log, with the body when present and otherwise the
                        // response's exception.
                        if (null != response) {
                            if (!CommonUtils.isEmpty(response.body())) {
                                FoxLogger.jLog().e("https://ecb.videoplatform.example/video/sdkEngineUrl" + response.body());
                            } else {
                                FoxLogger.jLog().e("https://ecb.videoplatform.example/video/sdkEngineUrl" + ((null != response) ? response.getException() : "response.body() is empty"));
                            }
                        }
                    }

                    @Override
                    public void onError(Response<String> response) {
                        super.onError(response);
                        FoxLogger.jLog().e("https://ecb.videoplatform.example/video/sdkEngineUrl" + ((null != response) ? response.body() : "onError"));
                    }
                });
    }

    @Override
    public void destroy() {
        // Stops the ListenerManager notices registered in initView and removes the WebView and
        // close button.
        ListenerManager.getInstance().unregistrationObserver(observerId,this);
        removeAllViews();
    }

    @Override
    public void setAdListener(FoxListener listener) {
        this.listener = listener;
    }

    @Override
    public void update(String key, Object activityCloseUrl) {
        // Any key containing "key_ad_clos" passes the value on to the listener's
        // onAdActivityClose, cast to String, so a value of another type throws ClassCastException;
        // other keys are ignored.
        if (!CommonUtils.isEmpty(key) && key.contains("key_ad_clos")) {
            if (null != listener) {
                listener.onAdActivityClose((String) activityCloseUrl);
            }
        }
    }
}
