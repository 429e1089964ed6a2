/*
 * Shows a splash ad inside a RelativeLayout: loadAd reads the app key and secret from the manifest
 * metadata, signs a request and fetches one ad item, then hands its image URL to either the GIF
 * view or the static image view depending on the extension. When an image view reports a
 * successful load, the view becomes visible, an exposure event is reported and a one-second
 * countdown starts on the skip button. When the countdown reaches zero, or on skip, a failed image
 * or no fill, jumpToTarget finishes the current activity and starts the next page. Clicking the ad
 * opens FoxActivity with the ad's target URL and reports a click once; setTargetClass has to come
 * before any of this, since jumpToTarget and the click handlers read activityRef.
 */
package com.selbevia.midunovel.view;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.content.res.TypedArray;
import android.os.Handler;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.selbevia.midunovel.view.imageloader.FoxGifView;
import com.selbevia.midunovel.view.imageloader.FoxImageLoadListener;
import com.selbevia.midunovel.view.imageloader.FoxWebImageView;
import com.selbevia.midunovel.view.tools.AdLogger;
import com.selbevia.midunovel.view.tools.UrlHelper;
import com.selbevia.midunovel.view.video.EventObserver;
import com.selbevia.midunovel.view.video.model.AdResponse;
import com.selbevia.midunovel.view.video.utils.AdUtils;
import com.selbevia.midunovel.view.video.utils.JsonUtils;
import com.lzy.okgo.OkGo;
import com.lzy.okgo.callback.StringCallback;
import com.lzy.okgo.model.Response;
import com.lzy.okgo.request.GetRequest;

import java.lang.ref.WeakReference;

/**
 * 开屏广告
 */
public class FoxShView extends RelativeLayout implements EventObserver {

    private Context context;
    /**
     * Held weakly so the splash activity can be finished from callbacks without this view keeping
     * it alive; set only by setTargetClass.
     */
    private WeakReference<Activity> activityRef;
    /**
     * Seconds left on the countdown, decremented once per tick and shown on the skip button; the
     * XML constructor defaults it to 5.
     */
    private int countTime;
    private FoxShListener listener;

    /**
     * The single ad item from the last response; stays null until a response with an item arrives,
     * and reportAdEvent sends nothing while it is null.
     */
    private AdResponse.AdItem adItem;

    private String appKey;
    private String appSecret;
    private int adSlotId;
    private String userId;

    /**
     * Signing values regenerated on every requestAd call; the signature covers appSecret, md,
     * nonce and timestamp, while only md, nonce, timestamp and the signature go into the request.
     */
    private String md;
    private int nonce;
    private long timestamp;
    private String signature;
    private String deviceId;
    /**
     * Guards click reporting so repeated taps send the click track event at most once per view.
     */
    private boolean clicked = false;
    /**
     * When non-null, preferred over targetClass for the page after the splash and passed along
     * when the ad landing page opens.
     */
    private Intent targetIntent;
    private Class targetClass;

    private FoxWebImageView imageView;
    private FoxGifView gifView;
    private TextView skipButton;
    private ImageView adIcon;

    /**
     * Created lazily on the first successful image load and then reused; the runnable is removed
     * on click, skip, destroy and jumpToTarget so the countdown stops.
     */
    private Handler handler = null;
    private Runnable countdownRunnable = null;

    /**
     * Parsed ad response; the click handlers ignore taps while it is null.
     */
    private AdResponse adResponse;

    public FoxShView(Context context) {
        super(context);
        this.context = context;
        initView(context);
    }

    public FoxShView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public FoxShView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        this.context = context;
        TypedArray typedArray = context.obtainStyledAttributes(attrs, R.styleable.FoxShView);
        this.countTime = typedArray.getInteger(R.styleable.FoxShView_countTime, 5);
        initView(context);
    }

    private void initView(Context context) {
        // Inflates the splash layout into this view, so the findViewById calls below find children
        // of that layout.
        inflate(context, R.layout.fox_splash_container, this);
        imageView = findViewById(R.id.image_content);
        skipButton = findViewById(R.id.time_button);
        adIcon = findViewById(R.id.ad_icon);
        gifView = findViewById(R.id.image_gif);
        // The GIF view starts hidden; requestAd picks which of the two image views to show from
        // the URL's extension.
        gifView.setVisibility(GONE);
        skipButton.setText(countTime + " 跳过");
        skipButton.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                // Skipping notifies onCloseClick and then leaves the splash at once via
                // jumpToTarget, which also stops the countdown.
                if (listener != null) {
                    listener.onCloseClick();
                }
                jumpToTarget();
            }
        });
        //开屏的广告小屏也可以点击
        gifView.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                if (listener != null) {
                    listener.onCloseClick();
                }
                jumpToTarget();
            }
        });
        imageView.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                // Ignores taps before a response exists or while the view is still invisible, that
                // is, before an image has loaded.
                if (adResponse == null || getVisibility() != VISIBLE) {
                    return;
                }
                // Stop the countdown first so a pending tick cannot call jumpToTarget while the
                // landing page is opening.
                if (handler != null && countdownRunnable != null) {
                    handler.removeCallbacks(countdownRunnable);
                }

                //进入下载页
                if (adItem != null) {
                    // Without a target intent only the landing URL is passed; otherwise
                    // startWithNextIntent receives the target intent as well.
                    if (targetIntent == null) {
                        FoxActivity.startWithUrl(FoxShView.this.context, UrlHelper.toUrl(adItem.getTargetUrl()), 3);
                    } else {
                        FoxActivity.startWithNextIntent(FoxShView.this.context, UrlHelper.toUrl(adItem.getTargetUrl()), targetIntent, 3);
                    }
                }
                if (listener != null) {
                    listener.onAdClick();
                }
                if (!FoxShView.this.clicked) {
                    // 上报点击行为
                    reportAdEvent(1);
                    FoxShView.this.clicked = true;
                }
                // The splash activity is finished after the landing page starts, so the splash
                // does not stay on the back stack.
                Activity activity = activityRef.get();
                if (activity != null) {
                    activity.finish();
                }
            }
        });

        //开屏的广告小屏也可以点击
        gifView.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                // Same steps as the static image click, except the splash activity is finished
                // before the landing page is started.
                if (adResponse == null || getVisibility() != VISIBLE) {
                    return;
                }
                if (handler != null && countdownRunnable != null) {
                    handler.removeCallbacks(countdownRunnable);
                }

                Activity activity = activityRef.get();
                if (activity != null) {
                    activity.finish();
                }
                //进入下载页
                if (adItem != null) {
                    if (targetIntent == null) {
                        FoxActivity.startWithUrl(FoxShView.this.context, UrlHelper.toUrl(adItem.getTargetUrl()), 3);
                    } else {
                        FoxActivity.startWithNextIntent(FoxShView.this.context, UrlHelper.toUrl(adItem.getTargetUrl()), targetIntent, 3);
                    }
                }
                if (listener != null) {
                    listener.onAdClick();
                }
                if (!FoxShView.this.clicked) {
                    // 上报点击行为
                    reportAdEvent(1);
                    FoxShView.this.clicked = true;
                }

            }
        });
        // A successful image load is the point where the ad counts as shown: the countdown,
        // visibility, exposure report and listener callbacks all wait for it.
        imageView.setLoadListener(new FoxImageLoadListener() {
            @Override
            public void onLoadSuccess() {

                if (handler == null) {
                    handler = new Handler();
                }
                if (countdownRunnable == null) {
                    countdownRunnable = new Runnable() {
                        @Override
                        public void run() {
                            // With countTime 5, the first tick runs one second after load and
                            // shows 4; the fifth tick brings it to 0, so the splash ends about
                            // five seconds after the image appeared.
                            countTime--;
                            skipButton.setText(countTime + " 跳过");
                            if (countTime > 0) {
                                // Reposts itself, so removing this runnable from the handler
                                // cancels whichever tick is pending.
                                handler.postDelayed(this, 1000);
                            } else {
                                if (listener != null) {
                                    listener.onTimeOut();
                                }

                                jumpToTarget();
                            }
                        }
                    };
                }
                // The first tick is delayed one second so the starting number stays on screen for
                // a full second.
                handler.postDelayed(countdownRunnable, 1000);

                // Leaves the INVISIBLE state set in initView, which also lets the click handlers
                // act.
                setVisibility(VISIBLE);
                //曝光数据上报
                reportAdEvent(0);

                // onReceiveAd and onAdExposure fire together, and only after the image has loaded.
                if (listener != null) {
                    listener.onReceiveAd();
                    listener.onAdExposure();
                }

            }

            @Override
            public void onLoadFailed() {
                // A failed image skips the ad and moves straight on to the target page.
                if (listener != null) {
                    listener.onLoadFailed();
                }
                jumpToTarget();
            }
        });
        gifView.setLoadListener(new FoxImageLoadListener() {
            @Override
            public void onLoadSuccess() {
                // Same flow as the static image; both load listeners share one handler and one
                // countdown runnable.
                if (handler == null) {
                    handler = new Handler();
                }

                if (countdownRunnable == null) {
                    countdownRunnable = new Runnable() {
                        @Override
                        public void run() {
                            countTime--;
                            skipButton.setText(countTime + " 跳过");
                            if (countTime > 0) {
                                handler.postDelayed(this, 1000);
                            } else {
                                if (listener != null) {
                                    listener.onTimeOut();
                                }

                                jumpToTarget();
                            }
                        }
                    };
                }
                handler.postDelayed(countdownRunnable, 1000);


                setVisibility(VISIBLE);
                reportAdEvent(0);
                if (listener != null) {
                    listener.onReceiveAd();
                    listener.onAdExposure();
                }

            }

            @Override
            public void onLoadFailed() {
                if (listener != null) {
                    listener.onLoadFailed();
                }
                jumpToTarget();
            }
        });
        // Kept invisible, though still laid out, until an image loads.
        setVisibility(INVISIBLE);
    }

    /**
     * 设置开屏结束后要跳转的页面类
     *
     * @param targetClass 跳转的目标页面类
     */
    public void setTargetClass(Activity currentActivity, Class targetClass) {
        // Registers the target class with ActivityRouter, which jumpToTarget resets after
        // navigating.
        this.targetClass = targetClass;
        ActivityRouter.getInstance(context).register(targetClass);
        activityRef = new WeakReference<Activity>(currentActivity);
    }

    /**
     * 设置开屏结束后要跳转的页面类，targetIntent 不为空时优先使用
     *
     * @param targetClass 跳转的目标页面类
     */
    public void setTargetClass(Activity currentActivity, Class targetClass, Intent targetIntent) {
        // targetIntent takes priority over targetClass in jumpToTarget and in the ad click
        // handlers.
        this.targetIntent = targetIntent;
        this.targetClass = targetClass;
        ActivityRouter.getInstance(context).register(targetClass);
        activityRef = new WeakReference<Activity>(currentActivity);
    }

    public void loadAd(int adSlotId) {
        this.adSlotId = adSlotId;
        // An empty user id means the userId parameter is left out of the request.
        this.userId = "";
        requestAd(adSlotId, userId);
    }

    public void loadAd(int adSlotId, String userId) {
        this.adSlotId = adSlotId;
        this.userId = userId;
        requestAd(adSlotId, this.userId);
    }

    private void requestAd(int adSlotId, String userId) {
        try {
            // A missing package or metadata bundle leaves appKey and appSecret as they were; the
            // check below rejects them if still blank.
            ApplicationInfo appInfo = this.context.getPackageManager()
                    .getApplicationInfo(this.context.getPackageName(),
                            PackageManager.GET_META_DATA);
            if (appInfo.metaData != null) {
                appKey = appInfo.metaData.getString("TUIA_APPKEY");
                appSecret = appInfo.metaData.getString("TUIA_APPSECRET");
            }
        } catch (PackageManager.NameNotFoundException e) {
            // ignore it
        }
        // Throws instead of returning, so the slot id and both metadata keys must be set before
        // loading; a slot id of 0 counts as unset.
        if (adSlotId == 0 || AdUtils.isBlank(appKey) || AdUtils.isBlank(appSecret)) {
            throw new IllegalStateException("app_key app_secret or adslot_id not set");
        }
        md = AdUtils.getMd(this.context);
        // Math.random() in [0,1) scaled to [1,10) and multiplied by 100000 gives a six-digit
        // nonce; for example 0.5 becomes 5.5 and then 550000.
        nonce = (int) ((Math.random() * 9 + 1) * 100000);
        timestamp = System.currentTimeMillis();

        String raw = "appSecret=" + appSecret + "&md=" + md + "&nonce=" +
                nonce + "&timestamp=" + timestamp;

        signature = AdUtils.sign(raw);
        deviceId = AdUtils.getDeviceId(this.context);

        GetRequest request = OkGo.get("https://engine.tuia.cn/index/serving")
                .params("adslotId", adSlotId)
                .params("appKey", appKey)
                .params("md", md)
                .params("timestamp", timestamp)
                .params("nonce", nonce)
                .params("signature", signature)
                .params("isimageUrl", "1")
                .params("device_id", deviceId);
        // userId is added only when it is non-blank.
        if (!AdUtils.isBlank(userId)) {
            request.params("userId", userId);
        }
        request.execute(new StringCallback() {
            @Override
            public void onSuccess(Response<String> response) {
                // A null response returns without navigating or calling the listener.
                if (response == null) {
                    return;
                }
                String body = response.body();
                // An empty body is no fill too: go on to the target page.
                if (AdUtils.isBlank(body)) {
                    jumpToTarget();
                    return;
                }
                adResponse = JsonUtils.fromJson(body, AdResponse.class);
                // No ad item means no fill: go on to the target page without calling onLoadFailed.
                if (adResponse.getAdItem() != null) {
                    adItem = adResponse.getAdItem();
                    String url = adItem.getImageUrl();
                    if (!TextUtils.isEmpty(url)) {
                        // The view is chosen by the .gif suffix of the raw URL, before
                        // UrlHelper.toUrl converts it; a URL ending in .gif?x=1 goes to the static
                        // image view.
                        if (url.endsWith(".gif")) {
                            if (imageView != null) {
                                imageView.setVisibility(GONE);
                            }
                            if (gifView != null) {
                                gifView.setVisibility(VISIBLE);
                                gifView.setImageUrl(UrlHelper.toUrl(url));
                            }
                        } else {
                            if (gifView != null) {
                                gifView.setVisibility(GONE);
                            }
                            if (imageView != null) {
                                imageView.setVisibility(VISIBLE);
                                imageView.setImageUrl(UrlHelper.toUrl(url), R.drawable.default_image_background);
                            }
                        }
                        // The skip button and ad icon change visibility right away, before the
                        // image finishes loading.
                        if (skipButton != null) {
                            skipButton.setVisibility(VISIBLE);
                        }
                        if (adIcon != null) {
                            adIcon.setVisibility(GONE);
                        }
                    } else {
                        // An item without an image URL is treated as a failed load.
                        if (listener != null) {
                            listener.onLoadFailed();
                        }
                        jumpToTarget();
                    }
                } else {
                    jumpToTarget();
                }
            }

            @Override
            public void onError(Response<String> response) {
                super.onError(response);
                String message;
                if (response != null) {
                    message = response.body();
                } else {
                    message = "onError";
                }
                // A network error only logs and calls onFailedToReceiveAd; it does not call
                // jumpToTarget, so leaving the splash is left to the listener.
                AdLogger.getInstance().error(message);
                if (listener != null) {
                    listener.onFailedToReceiveAd();
                }
            }
        });
    }

    private void reportAdEvent(int eventType) {
        // eventType 0 picks the exposure track URL and 1 the click track URL; any other value, or
        // a blank URL, sends nothing.
        if (adItem == null || adSlotId == 0 || AdUtils.isBlank(appKey) || AdUtils.isBlank(appSecret)) {
            return;
        }
        String serviceUrl = null;
        if (eventType == 0) {
            serviceUrl = adItem.getExposureTrackUrl();
        } else if (eventType == 1) {
            serviceUrl = adItem.getClickTrackUrl();
        }
        if (AdUtils.isBlank(serviceUrl)) {
            return;
        }
        // The track URL is called with the device id added, and both outcomes are only logged.
        OkGo.<String>get(serviceUrl)
                .params("device_id", AdUtils.getDeviceId(this.context))
                .execute(new StringCallback() {
                    @Override
                    public void onSuccess(Response<String> response) {
                        if (response == null) {
                            return;
                        }
                        String body = response.body();
                        if (AdUtils.isBlank(body)) {
                            AdLogger.getInstance().error("http://log.example/video/sdkEngineUrl" + (response != null ? response.getException() : "response.body() is empty"));
                        } else {
                            AdLogger.getInstance().error("http://log.example/video/sdkEngineUrl" + body);
                        }
                    }

                    @Override
                    public void onError(Response<String> response) {
                        super.onError(response);
                        AdLogger.getInstance().error("http://log.example/video/sdkEngineUrl" + (response != null ? response.body() : "onError"));
                    }
                });
    }

    /**
     * Once activityRef is cleared, a later jumpToTarget finds no activity and does nothing; with
     * imageView nulled, a late response skips the static image branch.
     */
    public void destroy() {
        if (imageView != null) {
            imageView.cancelLoad(true);
            imageView = null;
        }

        if (handler != null && countdownRunnable != null) {
            handler.removeCallbacks(countdownRunnable);
        }
        if (activityRef != null) {
            activityRef.clear();
        }
        handler = null;
        countdownRunnable = null;
    }

    public void setAdListener(FoxShListener listener) {
        this.listener = listener;
    }

    /**
     * Common exit path: stops the countdown, finishes the splash activity, then starts either a
     * new Intent for targetClass or targetIntent as given, and resets ActivityRouter.
     */
    private void jumpToTarget() {
        if (handler != null && countdownRunnable != null) {
            handler.removeCallbacks(countdownRunnable);
        }

        // Needs setTargetClass to have run first; once the weak reference is cleared or collected,
        // nothing happens.
        Activity activity = activityRef.get();
        if (activity != null) {
            if (targetIntent == null) {
                Intent intent = new Intent(context, targetClass);
                activity.finish();
                activity.startActivity(intent);
                ActivityRouter.getInstance(context).reset();
            } else {
                activity.finish();
                activity.startActivity(targetIntent);
                ActivityRouter.getInstance(context).reset();
            }
        }
    }

    public void setCountTtime(int countTime) {
        // Shows the new number at once; if the countdown is already running, the next tick
        // continues from this value minus one.
        this.countTime = countTime;
        skipButton.setText(countTime + " 跳过");
    }

    @Override
    public void update(String key, Object value, int adType) {
        // Keys other than the reward key are ignored.
        switch (key) {
            case "KEY_AD_CALLBACK_AD_REWARD":
                // Only the reward key with ad type 3 is forwarded; value must be a String or the
                // cast throws.
                if (this.listener != null && adType == 3) {
                    this.listener.onAdReward((String) value);
                }
                break;
        }
    }

}
