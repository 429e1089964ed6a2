/*
 * Fills a RelativeLayout with one ad fetched from a serving endpoint and shows its image, using
 * the GIF view when the image URL ends in ".gif" and the web image view otherwise. loadAd reads
 * the app key and secret from the application's manifest meta-data, builds a signed GET request
 * from a random nonce and the current time, and on a good response stores the ad item and starts
 * the image load. The view stays GONE until an image loader reports success; that callback reports
 * exposure and notifies the listener. A click opens the landing page through FoxActivity and
 * reports the click URL once per loaded ad, and the close button hides the view. adItem, adSlotId,
 * the credentials and clicked are written by requestAd and read by reportTrack and onClick, so
 * tracking and clicks only work after a successful request.
 */
package com.selbevia.midunovel.view;

import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.content.res.TypedArray;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.util.DisplayMetrics;
import android.view.View;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import com.selbevia.midunovel.view.imageloader.FoxGifView;
import com.selbevia.midunovel.view.imageloader.FoxImageLoadListener;
import com.selbevia.midunovel.view.imageloader.FoxWebImageView;
import com.selbevia.midunovel.view.tools.TuiaLogger;
import com.selbevia.midunovel.view.tools.UrlHelper;
import com.selbevia.midunovel.view.video.EventObserver;
import com.selbevia.midunovel.view.video.model.AdResponse;
import com.selbevia.midunovel.view.video.util.AdUtils;
import com.selbevia.midunovel.view.video.util.JsonUtils;
import com.lzy.okgo.OkGo;
import com.lzy.okgo.callback.StringCallback;
import com.lzy.okgo.model.Response;
import com.lzy.okgo.request.GetRequest;

public class FoxWallView extends RelativeLayout implements View.OnClickListener,
        FoxViewControll, EventObserver {

    /**
     * Application context rather than the caller's, used for package manager, device md and device
     * id lookups.
     */
    private Context appContext;

    /** 图片 */
    private FoxWebImageView imageView;

    private FoxGifView gifView;
    private ImageView closeButton;
    private ImageView adIcon;

    /**
     * Value of the wall_shape attribute, 0 when the attribute is absent.
     */
    private int wallShape;

    private FoxListener listener;
    private AdResponse adResponse;
    /**
     * Null until the first response with data; while null, reportTrack and onClick return at once.
     */
    private AdResponse.AdItem adItem;

    private int adSlotId;
    private String userId;
    /**
     * Rewritten on every requestAd; if the meta-data is missing, appKey and appSecret keep their
     * earlier values.
     */
    private String appKey, appSecret, deviceMd, deviceId, signature;
    private long timestamp;
    private int nonce;

    /**
     * Reset to false for each new ad so that its click URL is reported exactly once.
     */
    private boolean clicked = false;

    public FoxWallView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public FoxWallView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        this.appContext = context.getApplicationContext();
        readAttributes(context, attrs, defStyle);
        initViews(context);
    }

    private void readAttributes(Context context, AttributeSet attrs, int defStyle) {
        TypedArray a = context.obtainStyledAttributes(attrs, R.styleable.FoxWallView, defStyle, 0);
        wallShape = a.getInt(R.styleable.FoxWallView_wall_shape, 0);
        // A TypedArray is pooled, so it is recycled as soon as the one attribute is read.
        a.recycle();
    }

    private void initViews(Context context) {
        // Children are built only when the layout has none; otherwise the image fields stay null
        // and the null checks further down skip them.
        if (getChildCount() == 0) {
            imageView = new FoxWebImageView(context);
            closeButton = new ImageView(context);
            adIcon = new ImageView(context);
            gifView = new FoxGifView(context);

            DisplayMetrics metrics = new DisplayMetrics();
            WindowManager wm = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
            wm.getDefaultDisplay().getMetrics(metrics);

            RelativeLayout.LayoutParams imageViewRlp = new RelativeLayout.LayoutParams(
                    LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT);
            // Both content views fill the parent; the GIF view is added second, so it draws above
            // the static image, and it starts GONE.
            addView(imageView, imageViewRlp);

            RelativeLayout.LayoutParams gifImageViewRlp = new RelativeLayout.LayoutParams(
                    LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT);
            addView(gifView, gifImageViewRlp);
            gifView.setVisibility(GONE);

            // Close button sits at the top-right corner and the ad badge at the bottom-right, both
            // above the content views.
            LayoutParams closeRlp = new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
            closeRlp.addRule(ALIGN_PARENT_TOP);
            closeRlp.addRule(ALIGN_PARENT_RIGHT, TRUE);
            addView(closeButton, closeRlp);
            closeButton.setImageResource(R.drawable.fox_new_close);

            LayoutParams adRlp = new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
            adRlp.addRule(ALIGN_PARENT_BOTTOM);
            adRlp.addRule(ALIGN_PARENT_RIGHT, TRUE);
            addView(adIcon, adRlp);
            adIcon.setImageResource(R.drawable.fox_ad_icon);

            // Both content views send clicks to onClick, so a click counts the same whichever one
            // is showing.
            imageView.setOnClickListener(this);
            gifView.setOnClickListener(this);

            closeButton.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (listener != null) {
                        listener.onCloseClick();
                    }
                    // Hiding happens after the listener call; loads in progress are not cancelled.
                    FoxWallView.this.setVisibility(GONE);
                }
            });

            imageView.setLoadListener(new FoxImageLoadListener() {
                @Override
                public void onLoadSuccess() {
                    // On success the wall becomes visible, exposure is reported through
                    // reportTrack(0), then onReceiveAd and onAdExposure are called in that order;
                    // every successful load reports exposure again.
                    FoxWallView.this.setVisibility(VISIBLE);
                    if (imageView != null) {
                        FoxWallView.this.setVisibility(VISIBLE);
                    }
                    reportTrack(0);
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
                }
            });

            gifView.setLoadListener(new FoxImageLoadListener() {
                @Override
                public void onLoadSuccess() {
                    if (gifView != null) {
                        FoxWallView.this.setVisibility(VISIBLE);
                    }
                    reportTrack(0);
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
                }
            });

        }
        // Runs in both branches, so the wall starts hidden and only an image load success shows
        // it.
        setVisibility(GONE);
    }

    @Override
    public void loadAd(int adSlotId) {
        this.adSlotId = adSlotId;
        // An empty userId means requestAd adds no userId parameter.
        this.userId = "";
        requestAd(adSlotId, userId);
    }

    @Override
    public void loadAd(int adSlotId, String userId) {
        this.adSlotId = adSlotId;
        this.userId = userId;
        requestAd(adSlotId, this.userId);
    }

    private void requestAd(int adSlotId, String userId) {
        // Hidden before each request so the previous ad is not shown while the new one loads.
        setVisibility(GONE);
        try {
            // A NameNotFoundException is swallowed and leaves the fields as they were; the check
            // below then decides.
            ApplicationInfo appInfo = appContext.getPackageManager().getApplicationInfo(
                    appContext.getPackageName(), PackageManager.GET_META_DATA);
            if (appInfo.metaData != null) {
                appKey = appInfo.metaData.getString("TUIA_APPKEY");
                appSecret = appInfo.metaData.getString("TUIA_APPSECRET");
            }
        } catch (PackageManager.NameNotFoundException e) {
        }

        // Thrown on the caller's thread from loadAd, before any network work, when the slot id is
        // 0 or either credential is empty.
        if (adSlotId == 0 || AdUtils.isEmpty(appKey) || AdUtils.isEmpty(appSecret)) {
            throw new IllegalStateException("app_key app_secret or adslot_id not set");
        }

        deviceMd = AdUtils.getDeviceMd(appContext);
        // Math.random() is in [0,1), so the nonce is 100000 to 999999; for example 0.5 gives 5.5 ×
        // 100000 = 550000.
        nonce = (int)((Math.random() * 9 + 1) * 100000);
        timestamp = System.currentTimeMillis();
        // The signed string has the form appSecret=…&md=…&nonce=550000&timestamp=…; only the
        // signature goes on the wire, and the nonce and timestamp are sent as plain parameters.
        String dataStr = "appSecret=" + appSecret +
                "&md=" + deviceMd + "&nonce=" + nonce + "&timestamp=" + timestamp;
        signature = AdUtils.sign(dataStr);
        deviceId = AdUtils.getDeviceId(appContext);
        GetRequest<String> getRequest = OkGo.<String>get("https://engine.adserver.example/index/serving")
                .params("adslotId", adSlotId)
                .params("appKey", appKey)
                .params("md", deviceMd)
                .params("timestamp", timestamp)
                .params("nonce", nonce)
                .params("signature", signature)
                .params("isimageUrl", "1")
                .params("device_id", deviceId);
        // userId is sent only when non-empty.
        if (!AdUtils.isEmpty(userId)) {
            getRequest.params("userId", userId);
        }
        getRequest.execute(new StringCallback() {
            @Override
            public void onSuccess(Response<String> response) {
                // A null response returns without any listener call.
                if (response == null) {
                    return;
                }
                String data = response.body();
                if (AdUtils.isEmpty(data)) {
                    TuiaLogger.getInstance().error(response == null ? "response.body() is empty" : response.getException());
                    if (listener != null) {
                        listener.onFailedToReceiveAd();
                    }
                    return;
                }

                adResponse = JsonUtils.fromJson(data, AdResponse.class);
                // A body that parses but carries no data item counts as a failed ad.
                if (adResponse.getData() == null) {
                    TuiaLogger.getInstance().error(response == null ? "data is empty" : data);
                    if (listener != null) {
                        listener.onFailedToReceiveAd();
                    }
                    return;
                }

                adItem = adResponse.getData();
                // The new ad's click has not been reported yet.
                clicked = false;
                String imageUrl = adItem.getImageUrl();
                // An empty image URL starts no load, so the view stays GONE and no listener method
                // is called.
                if (!TextUtils.isEmpty(imageUrl)) {
                    // The check is case-sensitive and on the whole string: "a.gif" goes to the GIF
                    // view, while "a.GIF" or "a.gif?x=1" go to the static image view.
                    if (imageUrl.endsWith(".gif")) {
                        if (imageView != null) {
                            imageView.setVisibility(GONE);
                        }
                        if (gifView != null) {
                            gifView.setVisibility(VISIBLE);
                            gifView.setGifUrl(UrlHelper.formatUrl(imageUrl));
                        }
                    } else {
                        if (gifView != null) {
                            gifView.setVisibility(GONE);
                        }
                        if (imageView != null) {
                            imageView.setVisibility(VISIBLE);
                            imageView.setImageUrl(UrlHelper.formatUrl(imageUrl),
                                    R.drawable.default_image_background);
                        }
                    }
                }
                // The close button and ad badge are hidden for every loaded ad; this class never
                // sets them VISIBLE again.
                if (closeButton != null) {
                    closeButton.setVisibility(GONE);
                }
                if (adIcon != null) {
                    adIcon.setVisibility(GONE);
                }

            }

            @Override
            public void onError(Response<String> response) {
                super.onError(response);
                TuiaLogger.getInstance().error(response == null ? "onError" : response.body());
                if (listener != null) {
                    listener.onFailedToReceiveAd();
                }
            }
        });
    }

    /**
     * reportType 0 sends the exposure URL and 1 sends the click URL. Any other value, a missing
     * ad item or missing credentials sends nothing.
     */
    private void reportTrack(int reportType) {
        if (adItem == null || adSlotId == 0 || AdUtils.isEmpty(appKey) || AdUtils.isEmpty(appSecret)) {
            return;
        }

        String url = null;
        if (reportType == 0) {
            url = adItem.getExposureUrl();
        } else if (reportType == 1) {
            url = adItem.getClickUrl();
        }
        if (AdUtils.isEmpty(url)) {
            return;
        }
        // device_id is appended to the tracking URL; the reply is only logged, and a failure is
        // not retried.
        OkGo.<String>get(url)
                .params("device_id", AdUtils.getDeviceId(appContext))
                .execute(new StringCallback() {
                    @Override
                    public void onSuccess(Response<String> response) {
                        if (response == null) {
                            return;
                        }
                        String data = response.body();
                        if (AdUtils.isEmpty(data)) {
                            TuiaLogger.getInstance().error("http://ecb.tracker.example/video/sdkEngineUrl" +
                                    (response == null ? "response.body() is empty" : response.getException()));
                        } else {
                            TuiaLogger.getInstance().error("http://ecb.tracker.example/video/sdkEngineUrl" + data);
                        }
                    }

                    @Override
                    public void onError(Response<String> response) {
                        super.onError(response);
                        TuiaLogger.getInstance().error("http://ecb.tracker.example/video/sdkEngineUrl" +
                                (response == null ? "onError" : response.body()));
                    }
                });
    }

    @Override
    public void destroy() {
        if (imageView != null) {
            // Passing true also drops the image view's load listener, so a late result cannot call
            // back into this view.
            imageView.cancelLoad(true);
            imageView = null;
        }

        if (gifView != null) {
            gifView = null;
        }

        // After this the child fields are null or detached, and later responses skip the image
        // step through their null checks.
        removeAllViews();
    }

    @Override
    public void setAdListener(FoxListener listener) {
        // May be null; every call site checks before use.
        this.listener = listener;
    }

    /**
     * Clicks are ignored until an ad is loaded and while the view is hidden. Every accepted click
     * notifies the listener and opens the landing page. The click URL is reported only once per
     * loaded ad.
     */
    @Override
    public void onClick(View v) {
        if (adResponse == null || adItem == null) {
            return;
        }

        if (this.getVisibility() != VISIBLE) {
            return;
        }
        if (listener != null) {
            listener.onAdClick();
        }
        // The landing page opens on every accepted click, before the one-time click report.
        FoxActivity.startWithUrl(getContext(), UrlHelper.formatUrl(adItem.getActivityUrl()), 1);
        if (!clicked) {
            reportTrack(1);
            clicked = true;
        }
    }

    /**
     * Only the reward key is handled, and only when adType is 1. In that case value is cast to
     * String for onAdReward.
     */
    @Override
    public void update(String key, Object value, int adType) {
        switch (key) {
            case "KEY_AD_CALLBACK_AD_REWARD":
                if (listener == null) {
                    return;
                }
                if (adType == 1) {
                    listener.onAdReward((String) value);
                }
                break;
        }
    }

}
