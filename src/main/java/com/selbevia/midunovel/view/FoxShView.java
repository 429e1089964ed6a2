/*
 * A splash-screen ad container that fetches one ad, shows it as a static image or a GIF, counts
 * down, and then sends the user on to a target activity. loadAd calls requestAd, which reads the
 * app key and secret from manifest metadata, signs the request and posts it; the reply chooses
 * which image view gets the URL. That view's load listener starts the countdown, shows the
 * container and reports an exposure, while a click opens FoxActivity and reports one click. Skip,
 * timeout and load failure all go through jumpToTarget, which reads activityRef, so setTargetClass
 * must be called before loadAd.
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
import com.selbevia.midunovel.view.imageloader.FoxWebImageView;
import com.selbevia.midunovel.view.imageloader.FoxImageLoadListener;
import com.selbevia.midunovel.view.tools.FoxLogger;
import com.selbevia.midunovel.view.video.FoxListenerObserver;
import com.selbevia.midunovel.view.video.bean.FoxResponseBean;
import com.selbevia.midunovel.view.video.util.CommonUtils;
import com.selbevia.midunovel.view.video.utils.FoxGsonUtil;
import com.selbevia.midunovel.view.video.utils.FoxListenerManager;
import com.selbevia.midunovel.view.video.utils.FoxStringUtil;
import com.selbevia.midunovel.base.okgo.OkGo;
import com.selbevia.midunovel.base.okgo.callback.StringCallback;
import com.selbevia.midunovel.base.okgo.model.Response;
import com.selbevia.midunovel.base.okgo.request.PostRequest;

import java.lang.ref.WeakReference;
import java.util.UUID;

/**
 * 闪屏容器,自定义View,可直接将该View放置到xml中,或者直接在布局中使用
 */
public class FoxShView extends RelativeLayout implements FoxListenerObserver {

    /**
     * Seconds left on the skip button, read and decremented by countdownTask on each tick; the XML
     * attribute defaults it to 5, but the Context-only constructor leaves it at 0 unless
     * setCountTtime is called.
     */
    private int countTime;

    private Context context;

    private FoxWebImageView imageView;

    private TextView timeButton;

    private ImageView adIcon;

    private FoxGifView gifView;

    /**
     * Holds the splash activity that jumpToTarget and the click handlers finish; being weak, it
     * does not keep that activity alive, and get() returns null once it is collected.
     */
    private WeakReference<Activity> activityRef;//弱引用

    private Class targetClass;

    /**
     * When set, jumpToTarget starts this intent and FoxActivity receives it; when null, an intent
     * is built from targetClass.
     */
    private Intent targetIntent;

    /**
     * Created lazily on the first successful image load; destroy sets both back to null.
     */
    private Handler handler = null;
    private Runnable countdownTask = null;

    private FoxShListener adListener;
    /**
     * 广告是否被点击
     */
    private boolean adClicked = false;

    /**
     * Set only when a response body is non-empty; the click handlers treat null as no ad loaded
     * yet.
     */
    private FoxResponseBean responseBean;

    private FoxResponseBean.DataBean adData;

    /**
     * md, nonce, timestamp and signature keep the values from the most recent requestAd call.
     */
    private String md;

    private int nonce;

    private long timestamp;

    private String signature;

    private String deviceId;

    private String appKey;

    private String appSecret;

    private int adSlotId;

    private String userId;

    /**
     * 监听观察者的标识
     */
    private String observerId;

    @Override
    public void update(String key, Object data) {
        // Reacts only to keys containing "key_ad_clos". data must be a String here, or the cast
        // throws.
        if (!CommonUtils.isEmpty(key) && key.contains("key_ad_clos")) {
            if (null != adListener) adListener.onAdActivityClose((String) data);
        }
    }

    /**
     * No attributes are read here, so countTime keeps its default of 0 and the first tick ends the
     * countdown at once.
     */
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
        TypedArray t = context.obtainStyledAttributes(attrs, R.styleable.FoxShView);
        countTime = t.getInteger(R.styleable.FoxShView_countTime, 5);//默认5秒
        t.recycle();
        initView(context);
    }

    private void initView(Context context) {
        // A fresh id per view, used both as the registration key with FoxListenerManager and as
        // the id passed to FoxActivity.starActivity.
        observerId = UUID.randomUUID().toString();
        //注册观察者
        FoxListenerManager.getInstance().registrationObserver(observerId, this);
        View.inflate(context, R.layout.fox_splash_container, this);
        imageView = (FoxWebImageView) findViewById(R.id.image_content);
        timeButton = (TextView) findViewById(R.id.time_button);
        adIcon = (ImageView) findViewById(R.id.ad_icon);
        gifView = (FoxGifView) findViewById(R.id.image_gif);
        gifView.setVisibility(View.GONE);//隐藏gif,默认还是使用的图片
        timeButton.setText(countTime + " 跳过");
        //跳过 点击回调
        timeButton.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                if (null != adListener) adListener.onCloseClick();
                jumpToTarget();//退出当前页面
            }
        });

        gifView.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                if (null != adListener) adListener.onCloseClick();
                jumpToTarget();
            }
        });

        imageView.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                // The container becomes VISIBLE only after an image loads, so clicks before that
                // are ignored.
                if (null != responseBean && getVisibility() == VISIBLE) {
                    // Cancelling the pending tick stops the countdown from calling jumpToTarget
                    // after the user has left for the ad page.
                    if (null != handler && null != countdownTask) {
                        handler.removeCallbacks(countdownTask);
                    }
                    if (adData != null) {
                        if (null == targetIntent) {
                            FoxActivity.starActivity(context, observerId, FoxStringUtil.appandUrl(adData.getActivityUrl()), 3);
                        } else {
                            FoxActivity.starActivity(context, observerId, FoxStringUtil.appandUrl(adData.getActivityUrl()), targetIntent, 3);
                        }
                    }

                    if (null != adListener) adListener.onAdClick();
                    // adClicked is never reset, so each view reports at most one click even if the
                    // user taps several times.
                    if (!adClicked) {
                        reportAdEvent(1);
                        adClicked = true;
                    }
                    // Unlike skip and timeout, this path finishes the splash activity without
                    // starting targetClass; the target intent, if any, is handed to FoxActivity
                    // instead.
                    Activity activity = activityRef.get();
                    if (activity != null) {
                        activity.finish();
                    }
                }
            }
        });

        gifView.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                if (null != responseBean && getVisibility() == VISIBLE) {
                    if (null != handler && null != countdownTask) {
                        handler.removeCallbacks(countdownTask);
                    }
                    // Here the splash activity is finished before FoxActivity is started from the
                    // stored context.
                    Activity activity = activityRef.get();
                    if (activity != null) {
                        activity.finish();
                    }

                    if (adData != null) {
                        // userId is joined with "&" when the URL already has a query string and
                        // with "?" otherwise; the new URL is written back into adData.
                        if (!CommonUtils.isEmpty(adData.getActivityUrl()) && !CommonUtils.isEmpty(userId)) {
                            if (adData.getActivityUrl().contains("?")) {
                                adData.setActivityUrl(adData.getActivityUrl() + "&userId=" + userId);
                            } else {
                                adData.setActivityUrl(adData.getActivityUrl() + "?userId=" + userId);
                            }
                        }
                        if (null == targetIntent) {
                            FoxActivity.starActivity(context, observerId, FoxStringUtil.appandUrl(adData.getActivityUrl()), 3);
                        } else {
                            FoxActivity.starActivity(context, observerId, FoxStringUtil.appandUrl(adData.getActivityUrl()), targetIntent, 3);
                        }
                    }


                    if (null != adListener) adListener.onAdClick();
                    if (!adClicked) {
                        reportAdEvent(1);
                        adClicked = true;
                    }

                }
            }
        });

        imageView.setLoadListener(new FoxImageLoadListener() {
            @Override
            public void onLoadSuccess() {
                // Both load listeners share one handler and one countdownTask, so the countdown
                // state is the same whichever view loaded.
                if (null == handler) handler = new Handler();
                if (null == countdownTask) {
                    countdownTask = new Runnable() {
                        @Override
                        public void run() {
                            // With countTime 5, the ticks at 1 s through 5 s show 4, 3, 2, 1 and
                            // 0; on reaching 0 the task fires onTimeOut and jumps instead of
                            // posting again.
                            countTime--;
                            timeButton.setText(countTime + " 跳过");
                            if (countTime > 0) {
                                handler.postDelayed(this, 1000);
                            } else {
                                if (null != adListener) adListener.onTimeOut();
                                jumpToTarget(); //停止倒计时时跳转页面
                            }
                        }
                    };
                }
                // The first tick is delayed by one second, so the starting value stays on screen
                // for a full second.
                handler.postDelayed(countdownTask, 1000);
                // The container is shown and the exposure is reported only after the image has
                // actually loaded, not when the response arrives.
                setVisibility(VISIBLE);
                reportAdEvent(0);
                if (null != adListener) {
                    adListener.onReceiveAd();
                    adListener.onAdExposure();
                }
            }

            @Override
            public void onLoadFailed() {
                // A failed image load skips straight to the target, so the user never waits on an
                // empty splash.
                if (null != adListener) adListener.onLoadFailed();
                jumpToTarget();
            }
        });

        gifView.setLoadListener(new FoxImageLoadListener() {
            @Override
            public void onLoadSuccess() {
                if (null == handler) handler = new Handler();
                if (null == countdownTask) {
                    countdownTask = new Runnable() {
                        @Override
                        public void run() {
                            countTime--;
                            timeButton.setText(countTime + " 跳过");
                            if (countTime > 0) {
                                handler.postDelayed(this, 1000);
                            } else {
                                if (null != adListener) adListener.onTimeOut();
                                jumpToTarget(); //停止倒计时时跳转页面
                            }
                        }
                    };
                }
                handler.postDelayed(countdownTask, 1000);
                setVisibility(VISIBLE);
                reportAdEvent(0);
                if (null != adListener) {
                    adListener.onReceiveAd();
                    adListener.onAdExposure();
                }
            }

            @Override
            public void onLoadFailed() {
                if (null != adListener) adListener.onLoadFailed();
                jumpToTarget();
            }
        });
        // The container stays hidden until a load succeeds, which also blocks the click handlers
        // above.
        setVisibility(INVISIBLE);
    }


    /**
     * 设置闪屏点击跳转的目标页面
     */
    public void setTargetClass(Activity nowActivity, Class mainActivityClass) {
        // The target class is also registered with FoxShTmManager, which jumpToTarget clears after
        // starting the target.
        targetClass = mainActivityClass;
        FoxShTmManager.getInstance(context).register(targetClass);
        activityRef = new WeakReference<Activity>(nowActivity);
    }

    public void setTargetClass(Activity nowActivity, Class mainActivityClass, Intent intent) {
        // Same as the two-argument form, but jumpToTarget starts this intent instead of one built
        // from mainActivityClass.
        targetIntent = intent;
        targetClass = mainActivityClass;
        FoxShTmManager.getInstance(context).register(targetClass);
        activityRef = new WeakReference<Activity>(nowActivity);
    }


    /**
     * 获取广告
     *
     * @param adSlotId 广告位id
     */
    public void loadAd(int adSlotId) {
        this.adSlotId = adSlotId;
        // An empty userId means requestAd leaves out the userId parameter.
        this.userId = "";
        requestAd(adSlotId, userId);
    }

    public void loadAd(int adSlotId, String userId) {
        this.adSlotId = adSlotId;
        this.userId = userId;
        requestAd(adSlotId, this.userId);
    }

    /**
     * 请求广告
     */
    private void requestAd(int adSlotId, String userId) {
        //获取appKey,appSecret
        try {
            // If the package lookup fails, appKey and appSecret keep their earlier values (null on
            // first use), and the check below then throws IllegalStateException.
            ApplicationInfo info = context.getPackageManager().getApplicationInfo(context.getPackageName(), PackageManager.GET_META_DATA);
            if (info.metaData != null) {
                appKey = info.metaData.
                        getString("TUIA_APPKEY");
                appSecret = info.metaData.getString("TUIA_APPSECRET");
            }
        } catch (PackageManager.NameNotFoundException ignored) {
        }
        //判断是否存在
        if (adSlotId != 0 && !CommonUtils.isEmpty(appKey) && !CommonUtils.isEmpty(appSecret)) {
            //都存在,请求广告
            md = CommonUtils.getMD(context);
            // Math.random() lies in [0, 1), so the factor lies in [1, 10) and the nonce is a
            // six-digit int from 100000 to 999999; for example, 0.5 gives 5.5 × 100000 = 550000.
            nonce = (int) ((Math.random() * 9 + 1) * 100000);
            timestamp = System.currentTimeMillis();
            // The fields are joined in a fixed order, appSecret, md, nonce and timestamp, and
            // hashed with CommonUtils.sha1; the secret takes part only through this signature and
            // is never sent as a parameter.
            String signStr = "appSecret=" + appSecret +
                    "&md=" + md +
                    "&nonce=" + nonce +
                    "&timestamp=" + timestamp;
            this.signature = CommonUtils.sha1(signStr);
            //设备唯一id
            deviceId = CommonUtils.getIMEI(context);
            // md, timestamp and nonce are sent alongside the signature, so the same values that
            // were signed go out in the request.
            PostRequest request = OkGo.<String>post("https://engine.adserving.example/index/serving")
                    .params("adslotId", adSlotId)
                    .params("appKey", appKey)
                    .params("md", md)
                    .params("timestamp", timestamp)
                    .params("nonce", nonce)
                    .params("signature", this.signature)
                    .params("isimageUrl", "1")
                    .params("device_id", deviceId);
            if (!CommonUtils.isEmpty(userId)) {
                request.params("userId", userId);
            }
            request.execute(new StringCallback() {
                        @Override
                        public void onSuccess(Response<String> response) {
                            // A null response returns without a callback or jump. An empty body is no
                            // data too: it skips to the target page.
                            if (response == null) return;

                            String content = response.body();
                            if (CommonUtils.isEmpty(content)) {
                                jumpToTarget();
                                return;
                            }

                            // A body that parses but has no data is handled like an empty body, by
                            // skipping to the target page.
                            responseBean = FoxGsonUtil.GsonToBean(content, FoxResponseBean.class);
                            if (null == responseBean.getData()) {
                                jumpToTarget();
                                return;
                            }
                            adData = responseBean.getData();

                            String imageUrl = adData.getImageUrl();
                            if (!TextUtils.isEmpty(imageUrl)) {
                                // The suffix check is case-sensitive: only URLs ending in
                                // lowercase ".gif" go to gifView, and everything else goes to
                                // imageView with a placeholder drawable.
                                if (imageUrl.endsWith(".gif")) {
                                    if (null != imageView) imageView.setVisibility(GONE);
                                    if (null != gifView) {
                                        gifView.setVisibility(VISIBLE);
                                        gifView.setGifUrl(FoxStringUtil.appandUrl(imageUrl));
                                    }
                                } else {
                                    if (null != gifView) gifView.setVisibility(GONE);
                                    if (null != imageView) {
                                        imageView.setVisibility(VISIBLE);
                                        imageView.setImageUrl(FoxStringUtil.appandUrl(imageUrl), R.drawable.default_image_background);
                                    }
                                }
                                // Only the view choice happens here; the countdown, visibility and
                                // exposure report start in that view's load listener.
                                if (null != timeButton) timeButton.setVisibility(VISIBLE);
                                if (null != adIcon) adIcon.setVisibility(GONE);
                            } else {
                                // A response without an image URL counts as a failed load.
                                if (null != adListener) adListener.onLoadFailed();
                                jumpToTarget();
                            }
                        }

                        @Override
                        public void onError(Response<String> response) {
                            super.onError(response);
                            FoxLogger.jLog().e(response != null ? response.body() : "onError");
                            // A network error only notifies onFailedToReceiveAd: there is no jump
                            // and the container stays invisible, so moving on is up to the
                            // listener.
                            if (null != adListener) adListener.onFailedToReceiveAd();
                        }
                    }

            );


        } else {
            //出现异常
            throw new IllegalStateException("app_key app_secret or adslot_id not set");
        }
    }


    /**
     * type=0  上报展示
     * type=1  上报点击
     */
    private void reportAdEvent(int type) {
        // Nothing is reported until an ad has been received and the slot id, key and secret are
        // all set.
        if (adData == null || adSlotId == 0 || CommonUtils.isEmpty(appKey)
                || CommonUtils.isEmpty(appSecret)) {
            return;
        }
        // A type other than 0 or 1 leaves url null, so the method returns without sending
        // anything.
        String url = null;
        if (type == 0) {
            url = adData.getReportExposureUrl();
        } else if (type == 1) {
            url = adData.getReportClickUrl();
        }
        if (CommonUtils.isEmpty(url)) return;
        // The report response is only logged; failures do not change the view state or reach the
        // listener.
        OkGo.<String>post(url)
                .params("device_id", CommonUtils.getIMEI(context))
                .execute(new StringCallback() {
                    @Override
                    public void onSuccess(Response<String> response) {
                        if (response == null) return;

                        String content = response.body();
                        if (CommonUtils.isEmpty(content)) {
                            FoxLogger.jLog().e("https://ecb.adreport.example/video/sdkEngineUrl" + (response != null ? response.getException() : "response.body() is empty"));
                        } else {
                            FoxLogger.jLog().e("https://ecb.adreport.example/video/sdkEngineUrl" + content);
                        }

                    }

                    @Override
                    public void onError(Response<String> response) {
                        super.onError(response);
                        FoxLogger.jLog().e("https://ecb.adreport.example/video/sdkEngineUrl" + (response != null ? response.body() : "onError"));
                    }
                });
    }

    /**
     * Unregistering stops FoxListenerManager from keeping a reference to this view. After this call
     * handler and countdownTask are null and no tick runs.
     */
    public void destroy() {
        //销毁监听,防止内存泄漏
        FoxListenerManager.getInstance().unregistrationObserver(observerId, this);

        // Cancelling the image load stops a late onLoadSuccess from starting a new countdown on a
        // view that is being torn down.
        if (null != imageView) {
            imageView.cancelLoad(true);
            imageView = null;
        }
        // After activityRef is cleared, jumpToTarget finds no activity and does nothing.
        if (null != handler && null != countdownTask) {
            handler.removeCallbacks(countdownTask);
        }
        if (null != activityRef) {
            activityRef.clear();
        }
        handler = null;
        countdownTask = null;
    }

    public void setAdListener(FoxShListener adListener) {
        this.adListener = adListener;
    }

    private void jumpToTarget() {
        // Removing the pending tick stops a second jump when skip or load failure happens while
        // the countdown is running.
        if (null != handler && null != countdownTask) {
            handler.removeCallbacks(countdownTask);
        }
        Activity activity = activityRef.get();
        if (activity != null) {
            // If the splash activity has already been collected, neither branch runs and no target
            // page is started.
            if (null == targetIntent) {
                Intent intent = new Intent(context, targetClass);
                activity.finish();
                activity.startActivity(intent);
                // FoxShTmManager is cleared only once the target has been started.
                FoxShTmManager.getInstance(context).clear();
            } else {
                activity.finish();
                activity.startActivity(targetIntent);
                FoxShTmManager.getInstance(context).clear();
            }
        }
    }


    /**
     * 设置倒计时秒数及显示的字
     */
    public void setCountTtime(int currentTime) {
        // countdownTask reads this field on every tick, so calling this during a countdown changes
        // how many seconds remain.
        countTime = currentTime;
        timeButton.setText(countTime + " 跳过");
    }
}
