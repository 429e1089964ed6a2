/*
 * Shows a native splash ad and reports its life to a FoxBaseAdListener. The holder fills it
 * through setData, setImageUrl or setGifUrl and the display setters. A single load callback,
 * shared by both image views, reports the exposure and starts the main-thread countdown. The view
 * registers itself with FoxListenerManager under a random key and passes that key to the landing
 * page, so the page's close event and its Activity come back through update. destroy is the only
 * place the key is unregistered and the countdown removed.
 */
package com.selbevia.midunovel.view;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.support.annotation.NonNull;
import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.selbevia.midunovel.base.okgo.OkGo;
import com.selbevia.midunovel.base.okgo.callback.StringCallback;
import com.selbevia.midunovel.base.okgo.model.Response;
import com.selbevia.midunovel.base.util.FoxBaseCommonUtils;
import com.selbevia.midunovel.base.util.FoxBaseLogger;
import com.selbevia.midunovel.view.holder.FoxSplashAd;
import com.selbevia.midunovel.view.imageloader.FoxGifView;
import com.selbevia.midunovel.view.imageloader.FoxImageLoaderCalback;
import com.selbevia.midunovel.view.imageloader.FoxWebImageView;
import com.selbevia.midunovel.view.video.Constants;
import com.selbevia.midunovel.view.video.FoxListenerObserver;
import com.selbevia.midunovel.view.video.bean.FoxResponseBean;
import com.selbevia.midunovel.view.video.utils.FoxListenerManager;
import com.selbevia.midunovel.view.video.utils.FoxStringUtil;

import java.lang.ref.WeakReference;
import java.util.UUID;

/**
 * The native splash ad's view, filled by FoxNativeSplashHolderImpl: the ad's image or GIF, the ad
 * badge and the time view, which counts the splash's seconds down and skips it when tapped. Once
 * the image shows, the exposure is reported and the count starts; a tap on the image opens the
 * landing page and the first one is reported.
 */
public class FoxNewShView extends RelativeLayout implements FoxSplashAd, FoxListenerObserver, View.OnClickListener {
    private static final String TAG = "FoxNewShView";
    /**
     * Seconds shown when the image loads; the timeout comes after this many one-second ticks.
     */
    private static final int COUNT_TIME = 5;
    private FoxWebImageView mImageView;
    private FoxGifView mGifView;
    private TextView mTimeView;
    private ImageView mAdView;
    private FoxBaseAdListener mAdListener;
    private FoxResponseBean.DataBean mData;
    /**
     * Random per view, so two splash views never share a FoxListenerManager key. The landing page
     * is opened with the same key.
     */
    private String mkey;
    private boolean is_exposure = false;
    private boolean is_clicked = false;
    private int mCount;
    /**
     * Main-looper handler, so every countdown tick runs on the UI thread and can set the label's
     * text.
     */
    private final Handler mHandler = new Handler(Looper.getMainLooper());
    /**
     * Weak, so keeping the landing page's Activity for sendMessage does not keep it alive after it
     * closes.
     */
    private WeakReference<FoxActivity> activityWeakReference;
    private final Runnable mCountDown = new Runnable() {
        @Override
        public void run() {
            // Pre-decrement: from 5 the ticks show 4, 3, 2 and 1. The fifth tick reaches 0, calls
            // onTimeOut and stops reposting, about five seconds after the image loaded.
            if (--mCount > 0) {
                mTimeView.setText(mCount + " 跳过");
                mHandler.postDelayed(this, 1000);
            } else if (mAdListener != null) {
                mAdListener.onTimeOut();
            }
        }
    };

    public FoxNewShView(Context context) {
        super(context);
        mkey = UUID.randomUUID().toString();
        // Registered in the constructor, so the key is in place before any landing page can open
        // and send events back.
        FoxListenerManager.getInstance().registrationObserver(mkey, this);
        View.inflate(context, R.layout.fox_new_splash, this);
        mImageView = findViewById(R.id.fox_splash_image);
        mGifView = findViewById(R.id.fox_splash_gif);
        mTimeView = findViewById(R.id.fox_splash_time);
        mAdView = findViewById(R.id.fox_splash_ad);
        mImageView.setOnClickListener(this);
        mGifView.setOnClickListener(this);
        mTimeView.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                // The pending tick is removed first, so onTimeOut cannot follow the skip.
                mHandler.removeCallbacks(mCountDown);
                if (mAdListener != null) {
                    mAdListener.onCloseClick();
                }
            }
        });
        FoxImageLoaderCalback loadCallback = new FoxImageLoaderCalback() {
            @Override
            public void finish() {
                // Stops a repeated finish from reporting a second exposure or restarting the count
                // for the same ad; setData clears the flag.
                if (is_exposure) {
                    return;
                }
                is_exposure = true;
                doResponse(0);
                if (mAdListener != null) {
                    mAdListener.onAdExposure();
                }
                mCount = COUNT_TIME;
                mTimeView.setText(mCount + " 跳过");
                mHandler.postDelayed(mCountDown, 1000);
            }

            @Override
            public void failed() {
                // After a failure no countdown starts, so onTimeOut never follows unless a later
                // load finishes.
                if (mAdListener != null) {
                    mAdListener.onLoadFailed();
                }
            }
        };
        mImageView.setLoadCallback(loadCallback);
        mGifView.setLoadCallback(loadCallback);
    }

    public void setAdListener(FoxBaseAdListener listener) {
        mAdListener = listener;
    }

    public void setData(FoxResponseBean response) {
        mData = response.getData();
        // Resetting both flags lets a reused view report the new ad's exposure and first click
        // again.
        is_exposure = false;
        is_clicked = false;
    }

    public void setImageUrl(String url) {
        mGifView.setVisibility(GONE);
        mImageView.setVisibility(VISIBLE);
        mImageView.setImageUrl(url, R.drawable.default_image_background);
    }

    public void setGifUrl(String url) {
        mImageView.setVisibility(GONE);
        mGifView.setVisibility(VISIBLE);
        mGifView.setGifUrl(url);
    }

    public void setTimeViewIsDisplay(boolean display) {
        mTimeView.setVisibility(display ? VISIBLE : GONE);
    }

    public void setAdViewIsDisplay(boolean display) {
        mAdView.setVisibility(display ? VISIBLE : GONE);
    }

    @NonNull
    @Override
    public View getView() {
        return this;
    }

    @Override
    public void onClick(View v) {
        // Taps before setData are ignored, and the countdown keeps running.
        if (mData == null) {
            return;
        }
        // The countdown is stopped so the splash does not time out behind the landing page.
        mHandler.removeCallbacks(mCountDown);
        if (mAdListener != null) {
            mAdListener.onAdClick();
        }
        // The page opens on every tap and onAdClick is sent every time. mkey travels with the
        // page, so its close and Activity events reach update here.
        FoxActivity.starActivity(getContext(), mkey, FoxStringUtil.appandUrl(mData.getActivityUrl()), Constants.BUNDLE_KEY_FROM_FOXSHVIEW);
        // Only the first tap per ad is posted to the click report URL.
        if (!is_clicked) {
            doResponse(1);
            is_clicked = true;
        }
    }

    /** logType 0 reports the exposure, 1 the click. */
    private void doResponse(int logType) {
        // Picks the report URL by logType. With no data or an empty URL nothing is sent; for
        // example, doResponse(1) with no click URL returns at once.
        String url = mData == null ? null : logType == 0 ? mData.getReportExposureUrl() : mData.getReportClickUrl();
        if (FoxBaseCommonUtils.isEmpty(url)) {
            return;
        }
        FoxBaseLogger.jLog().d(TAG + "——>doResponse——>logType:" + logType + "——>url:" + url);
        // One POST with no body; the reply is not read.
        OkGo.post(url).execute(new StringCallback() {
            @Override
            public void onSuccess(Response<String> response) {
            }
        });
    }

    /** Sends a message to the ad's landing page, once the page has opened. */
    public void sendMessage(int code, String message) {
        if (activityWeakReference != null && activityWeakReference.get() != null) {
            activityWeakReference.get().sendMessage(code, message);
        }
    }

    @Override
    public void update(String key, Object value) {
        if (FoxBaseCommonUtils.isEmpty(key)) {
            return;
        }
        // Keys are matched by substring, so any key containing the marker counts. The value must
        // be a String in this branch and a FoxActivity in the next, or the cast throws.
        if (key.contains("key_ad_clos") && mAdListener != null) {
            mAdListener.onAdActivityClose((String) value);
        } else if (key.contains("key_activity_example")) {
            activityWeakReference = new WeakReference<>((FoxActivity) value);
        }
    }

    public void destroy() {
        mHandler.removeCallbacks(mCountDown);
        FoxListenerManager.getInstance().unregistrationObserver(mkey, this);
        mImageView.cancelLoad(true);
        // With the GIF view's callback cleared, a GIF that finishes later no longer reports
        // exposure or starts the countdown.
        mGifView.setLoadCallback(null);
    }
}
