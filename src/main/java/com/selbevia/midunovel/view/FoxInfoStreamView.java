/*
 * Shows a single stream-style ad inside a RelativeLayout. loadAd sends a signed POST with the slot
 * id, app key and device data, parses the JSON reply into a FoxResponseBean, and dealViewUI draws
 * either a right-image or a bottom-image layout from it. The view starts hidden and becomes
 * visible only when ad data of spec type 1 or 2 is drawn. Results go back through the FoxListener
 * from setAdListener: received or failed after the request, exposure or load failure after the
 * image, and a click on tap. Each instance registers with FoxListenerManager under a random key,
 * which ties it to the FoxActivity landing page it opens, so close events and the activity handle
 * come back through update.
 */
package com.selbevia.midunovel.view;

import android.content.Context;
import android.support.annotation.NonNull;
import android.util.AttributeSet;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.selbevia.midunovel.base.okgo.OkGo;
import com.selbevia.midunovel.base.okgo.callback.StringCallback;
import com.selbevia.midunovel.base.okgo.model.Response;
import com.selbevia.midunovel.base.okgo.request.PostRequest;
import com.selbevia.midunovel.base.util.FoxBaseCommonUtils;
import com.selbevia.midunovel.base.util.FoxBaseLogger;
import com.selbevia.midunovel.base.util.FoxBaseSPUtils;
import com.selbevia.midunovel.view.holder.FoxInfoAd;
import com.selbevia.midunovel.view.imageloader.FoxGifView;
import com.selbevia.midunovel.view.imageloader.FoxImageLoaderCalback;
import com.selbevia.midunovel.view.imageloader.FoxWebImageView;
import com.selbevia.midunovel.view.video.FoxListenerObserver;
import com.selbevia.midunovel.view.video.bean.FoxResponseBean;
import com.selbevia.midunovel.view.video.utils.FoxGsonUtil;
import com.selbevia.midunovel.view.video.utils.FoxListenerManager;
import com.selbevia.midunovel.view.video.utils.FoxStringUtil;

import java.lang.ref.WeakReference;
import java.util.UUID;

/**
 * The view is its own click listener, controller handle (getView returns this) and
 * listener-manager observer. The child view fields are looked up once by initView during
 * construction.
 */
public class FoxInfoStreamView extends RelativeLayout implements View.OnClickListener, FoxViewControll, FoxInfoAd, FoxListenerObserver {
    private static final String TAG = "FoxInfoStreamView";
    private RelativeLayout mReRight;
    private TextView mTvRightTitle;
    private FoxWebImageView mImageRight;
    private FoxGifView mGifRight;
    private LinearLayout mLinBootom;
    private TextView mTvBootomTitle;
    private FoxWebImageView mImageBottom;
    private FoxGifView mGifBottom;
    private ImageView mAdClose;
    private ImageView mAdIcon;
    private FoxListener mFoxListener;
    /**
     * The ad currently shown or clicked. It is replaced by setData or by a successful response,
     * and onClick and doResponse do nothing while it is null.
     */
    private FoxResponseBean.DataBean mData;
    private Context mContext;
    /**
     * A random UUID set per instance. It is the observer key in FoxListenerManager, the
     * shared-preferences key for the slot id on click, and the key passed to FoxActivity.
     */
    private String mkey;
    private String mUserId;

    /**
     * Passing true stops the next tap from sending the click report; passing false lets it send
     * again.
     */
    public void setIs_clicked(boolean is_clicked) {
        this.is_clicked = is_clicked;
    }

    /**
     * Set after the first click report for the current ad, so repeated taps open the page again
     * but report only once. It resets whenever new ad data arrives.
     */
    private boolean is_clicked = false;
    private int mAdslotId;
    private String mAppKey;
    private String mAppSecret;
    /**
     * The last parsed server reply; mData is taken from its data part.
     */
    private FoxResponseBean mTmResponse;

    public FoxInfoStreamView(Context context) {
        super(context);
        // The application context is kept for the device lookup in getMD, while inflation uses the
        // context passed in.
        mContext = context.getApplicationContext();
        initView(context);
    }

    public FoxInfoStreamView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    private boolean userInfoData = false;

    public FoxInfoStreamView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        mContext = context.getApplicationContext();
        initView(context);
    }

    private void initView(Context context) {
        // A fresh key per instance keeps two ad views from receiving each other's observer
        // updates.
        mkey = UUID.randomUUID().toString();
        FoxListenerManager.getInstance().registrationObserver(mkey, this);
        View rootView = View.inflate(context, R.layout.fox_info_stream_container, this);
        mReRight = findViewById(R.id.reRight);
        mTvRightTitle = findViewById(R.id.tvRightTitle);
        mImageRight = findViewById(R.id.imageRight);
        mGifRight = findViewById(R.id.gifRight);
        mLinBootom = findViewById(R.id.linBootom);
        mTvBootomTitle = findViewById(R.id.tvBootomTitle);
        mImageBottom = findViewById(R.id.imageBottom);
        mGifBottom = findViewById(R.id.gifBottom);
        mAdClose = findViewById(R.id.adClose);
        mAdIcon = findViewById(R.id.adIcon);
        rootView.setOnClickListener(this);
        // Hidden until dealViewUI draws spec type 1 or 2, so an empty container never shows.
        setVisibility(GONE);
    }

    @Override
    public void loadAd(int adslotId) {
        this.mAdslotId = adslotId;
        // An empty user id means no userId request parameter and no change to the landing URL.
        this.mUserId = "";
        loadAdRequest(adslotId, "");
    }

    @Override
    public void loadAd(int adslotId, String userId) {
        this.mAdslotId = adslotId;
        this.mUserId = userId;
        loadAdRequest(adslotId, userId);
    }

    /**
     * Must be called before loadAd to take effect. If either value is empty at load time,
     * loadAdRequest replaces both with the global key and secret.
     */
    public void setConfigInfo(String appKey, String appSecret) {
        this.mAppKey = appKey;
        this.mAppSecret = appSecret;
    }

    /**
     * Stores the ad without drawing it. Call dealViewUI to show it. A null argument is ignored and
     * the previous ad and click state are kept.
     */
    public void setData(FoxResponseBean.DataBean dataBean) {
        if (dataBean != null) {
            mData = dataBean;
            is_clicked = false;
        }
    }

    private void loadAdRequest(int adslotId, String userId) {
        try {
            FoxBaseLogger.jLog().d(TAG + "——>loadAdRequest->start");
            // The keys are replaced as a pair, so a key set here with an empty secret is
            // overwritten as well.
            if (FoxBaseCommonUtils.isEmpty(mAppKey) || FoxBaseCommonUtils.isEmpty(mAppSecret)) {
                mAppKey = FoxBaseCommonUtils.getAppKey();
                mAppSecret = FoxBaseCommonUtils.getAppSecret();
            }
            // A slot id of 0 or missing credentials ends the load without a request. The failure
            // callback and its log line run only when a listener is set.
            if (adslotId == 0 || FoxBaseCommonUtils.isEmpty(mAppKey) || FoxBaseCommonUtils.isEmpty(mAppSecret)) {
                if (mFoxListener != null) {
                    mFoxListener.onFailedToReceiveAd();
                    FoxBaseLogger.jLog().d(TAG + "——>onFailedToReceiveAd:app_key app_secret or adslot_id not set");
                }
                return;
            }
            FoxBaseLogger.jLog().d(TAG + "——>loadAdRequest");
            String md = FoxBaseCommonUtils.getMD(mContext);
            // The nonce is a six-digit value from 100000 to 999999. For example, a random value of
            // 0.5 gives (4.5 + 1) * 100000 = 550000.
            int nonce = (int) ((Math.random() * 9 + 1) * 100000);
            long timestamp = System.currentTimeMillis();
            // The secret goes only into this SHA-1 input and is never sent as a parameter. The
            // server is given md, nonce and timestamp so it can rebuild the same string and
            // compare signatures.
            String signature = FoxBaseCommonUtils.sha1("appSecret=" + mAppSecret + "&md=" + md + "&nonce=" + nonce + "&timestamp=" + timestamp);
            String deviceId = FoxBaseCommonUtils.getIMEI();
            PostRequest postRequest = OkGo.<String>post("https://ads.example/index/sdk/serving").
                    params("adslotId", adslotId + "").
                    params("appKey", mAppKey + "").
                    params("md", md + "").
                    params("timestamp", timestamp).
                    params("nonce", nonce).
                    params("signature", signature + "").
                    params("isimageUrl", "1").
                    params("sourceType", "1").
                    params("device_id", deviceId + "");
            // The userId parameter is added only for a non-empty id, so loadAd(slot) and
            // loadAd(slot, "") send the same request.
            if (!FoxBaseCommonUtils.isEmpty(userId))
                postRequest.params("userId", userId);

            postRequest.execute(new StringCallback() {
                @Override
                public void onSuccess(Response<String> response) {
                    try {
                        if (response != null && response.body() != null && !FoxBaseCommonUtils.isEmpty(response.body())) {
                            FoxBaseLogger.jLog().d(TAG + "——>loadAdRequest——>onSuccess:" + response.body());
                            mTmResponse = FoxGsonUtil.GsonToBean(response.body(), FoxResponseBean.class);
                            // A reply without data, or whose data is not marked as SDK type,
                            // counts as a failure, even with a non-empty body.
                            if (mTmResponse != null && mTmResponse.getData() != null && mTmResponse.getData().isSdkType()) {
                                mData = mTmResponse.getData();
                                // The user id is appended as a query parameter. For example,
                                // "…/page?a=1" becomes "…/page?a=1&userId=u1", and "…/page"
                                // becomes "…/page?userId=u1".
                                if (!FoxBaseCommonUtils.isEmpty(mData.getActivityUrl()) && !FoxBaseCommonUtils.isEmpty(mUserId)) {
                                    if (mData.getActivityUrl().contains("?")) {
                                        mData.setActivityUrl(mData.getActivityUrl() + "&userId=" + mUserId);
                                    } else {
                                        mData.setActivityUrl(mData.getActivityUrl() + "?userId=" + mUserId);
                                    }
                                }
                                // A new ad gets a new click report.
                                is_clicked = false;
                                if (mFoxListener != null) {
                                    mFoxListener.onReceiveAd();
                                }
                                // onReceiveAd fires before drawing, so the listener hears about
                                // the ad while the view may still be hidden.
                                dealViewUI(mData);
                            } else {
                                if (mFoxListener != null) {
                                    mFoxListener.onFailedToReceiveAd();
                                }
                            }
                        } else {
                            if (mFoxListener != null) {
                                mFoxListener.onFailedToReceiveAd();
                            }
                        }
                    } catch (Exception e) {
                        // Parse errors and bad data in the reply are reported as an ordinary
                        // failure, not thrown.
                        if (mFoxListener != null) {
                            mFoxListener.onFailedToReceiveAd();
                        }
                    }
                }

                @Override
                public void onError(Response<String> response) {
                    super.onError(response);
                    // Turns the logger flag on before logging, so request errors are written to
                    // the log.
                    FoxBaseLogger.setLogFlag(true);
                    FoxBaseLogger.jLog().d(TAG + "——>loadAdRequest——>onError:" + (response != null ? response.getException() : ""));
                    if (mFoxListener != null) {
                        mFoxListener.onFailedToReceiveAd();
                    }
                }
            });
        } catch (Exception e) {
            FoxBaseLogger.jLog().d(TAG + "——>loadAdRequest——>onException:" + (e != null ? e.getCause() : ""));
            if (mFoxListener != null) {
                mFoxListener.onFailedToReceiveAd();
            }
        }
    }

    /**
     * Chooses the layout from specType: 1 shows the right-hand block, 2 the bottom block, and any
     * other value hides the whole view. The close button and icon settings are applied in every
     * case.
     */
    public void dealViewUI(FoxResponseBean.DataBean dataBean) {
        try {
            if (dataBean == null) return;
            switch (dataBean.getSpecType()) {
                case 1:
                    // The exposure URL is reported as soon as the layout is chosen, before the
                    // image loads. onAdExposure is fired separately, only when the image load
                    // finishes.
                    doResponse(0);
                    if (mReRight != null) mReRight.setVisibility(VISIBLE);
                    if (mLinBootom != null) mLinBootom.setVisibility(GONE);
                    setVisibility(VISIBLE);
                    if (mTvRightTitle != null) {
                        if (!FoxBaseCommonUtils.isEmpty(dataBean.getExtTitle()))
                            mTvRightTitle.setText(dataBean.getExtTitle());
                    }
                    // Only the first URL is used. A null or empty list leaves the image views as
                    // they were.
                    if (dataBean.getImageUrlList() != null && dataBean.getImageUrlList().size() != 0) {
                        // The check is case-sensitive, so ".GIF" goes to the plain image view.
                        if (dataBean.getImageUrlList().get(0).endsWith(".gif")) {
                            if (mImageRight != null)
                                mImageRight.setVisibility(GONE);
                            if (mGifRight != null) {
                                mGifRight.setVisibility(VISIBLE);
                                mGifRight.setGifUrl(FoxStringUtil.appandUrl(dataBean.getImageUrlList().get(0)));
                                // Loader callbacks turn the image result into listener events:
                                // finish becomes onAdExposure and failed becomes onLoadFailed.
                                mGifRight.setLoadCallback(new FoxImageLoaderCalback() {
                                    @Override
                                    public void finish() {
                                        if (mFoxListener != null)
                                            mFoxListener.onAdExposure();
                                    }

                                    @Override
                                    public void failed() {
                                        if (mFoxListener != null)
                                            mFoxListener.onLoadFailed();
                                    }
                                });
                            }
                        } else {
                            if (mGifRight != null)
                                mGifRight.setVisibility(GONE);
                            if (mImageRight != null) {
                                mImageRight.setVisibility(VISIBLE);
                                // Clears any earlier background, so the default drawable passed to
                                // setImageUrl is what shows while the new image loads.
                                mImageRight.setBackgroundDrawable(null);
                                mImageRight.setImageUrl(FoxStringUtil.appandUrl(dataBean.getImageUrlList().get(0)), R.drawable.default_image_background);
                                mImageRight.setLoadCallback(new FoxImageLoaderCalback() {
                                    @Override
                                    public void finish() {
                                        if (mFoxListener != null)
                                            mFoxListener.onAdExposure();
                                    }

                                    @Override
                                    public void failed() {
                                        if (mFoxListener != null)
                                            mFoxListener.onLoadFailed();
                                    }
                                });
                            }
                        }
                    }
                    break;
                case 2:
                    doResponse(0);
                    if (mReRight != null) mReRight.setVisibility(GONE);
                    if (mLinBootom != null) mLinBootom.setVisibility(VISIBLE);
                    setVisibility(VISIBLE);
                    if (mTvBootomTitle != null) {
                        if (!FoxBaseCommonUtils.isEmpty(dataBean.getExtTitle())) {
                            // Unlike the right-hand layout, the bottom title is hidden when the ad
                            // has no title, rather than keeping old text.
                            mTvBootomTitle.setVisibility(VISIBLE);
                            mTvBootomTitle.setText(dataBean.getExtTitle());
                        } else {
                            mTvBootomTitle.setVisibility(GONE);
                        }
                    }
                    if (dataBean.getImageUrlList() != null && dataBean.getImageUrlList().size() != 0) {
                        // Same GIF-or-image choice as spec type 1, but applied to the bottom pair
                        // of views.
                        if (dataBean.getImageUrlList().get(0).endsWith(".gif")) {
                            if (mImageBottom != null)
                                mImageBottom.setVisibility(GONE);
                            if (mGifBottom != null) {
                                mGifBottom.setBackgroundDrawable(null);
                                mGifBottom.setVisibility(VISIBLE);
                                mGifBottom.setGifUrl(FoxStringUtil.appandUrl(dataBean.getImageUrlList().get(0)));
                                mGifBottom.setLoadCallback(new FoxImageLoaderCalback() {
                                    @Override
                                    public void finish() {
                                        if (mFoxListener != null)
                                            mFoxListener.onAdExposure();
                                    }

                                    @Override
                                    public void failed() {
                                        if (mFoxListener != null)
                                            mFoxListener.onLoadFailed();
                                    }
                                });
                            }
                        } else {
                            if (mGifBottom != null)
                                mGifBottom.setVisibility(GONE);
                            if (mImageBottom != null) {
                                mImageBottom.setBackgroundDrawable(null);
                                mImageBottom.setVisibility(VISIBLE);
                                mImageBottom.setImageUrl(FoxStringUtil.appandUrl(dataBean.getImageUrlList().get(0)), R.drawable.default_image_background);
                                mImageBottom.setLoadCallback(new FoxImageLoaderCalback() {
                                    @Override
                                    public void finish() {
                                        if (mFoxListener != null)
                                            mFoxListener.onAdExposure();
                                    }

                                    @Override
                                    public void failed() {
                                        if (mFoxListener != null)
                                            mFoxListener.onLoadFailed();
                                    }
                                });
                            }
                        }
                    }
                    break;
                default:
                    // Unknown spec types hide the ad but still send no exposure report.
                    setVisibility(GONE);
                    break;
            }
            if (mAdClose != null) {
                if (dataBean != null && dataBean.isVisibleOfCloseButton())
                    mAdClose.setVisibility(VISIBLE);
                else mAdClose.setVisibility(GONE);
            }
            if (mAdIcon != null) {
                if (dataBean != null && dataBean.isVisibleOfIcon())
                    mAdIcon.setVisibility(VISIBLE);
                else mAdIcon.setVisibility(GONE);
            }
            // Closing only hides this view. No listener callback is made and mData is kept.
            mAdClose.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {
                    setVisibility(GONE);
                }
            });
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    public void destroy() {
        try {
            FoxBaseLogger.jLog().d(TAG + "——>destroy");
            // Unregisters under the same key used in initView, so the manager no longer calls
            // update on this view.
            FoxListenerManager.getInstance().unregistrationObserver(mkey, this);
            if (mImageRight != null) {
                // Stops pending loads on the two web image views before dropping them, so their
                // callbacks stop reaching this view.
                mImageRight.cancelLoad(true);
                mImageRight = null;
            }

            if (mImageBottom != null) {
                mImageBottom.cancelLoad(true);
                mImageBottom = null;
            }
            // Removes the inflated children. A later dealViewUI on this instance has no visible
            // children to fill.
            removeAllViews();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    public void setAdListener(FoxListener listener) {
        this.mFoxListener = listener;
    }

    @Override
    public void onClick(View v) {
        try {
            // A tap is ignored until an ad has been set and the view is showing.
            if (mData != null && getVisibility() == VISIBLE) {
                if (mFoxListener != null)
                    mFoxListener.onAdClick();
                if (!FoxBaseCommonUtils.isEmpty(mkey)) {
                    // Saves the slot id under this view's key, where code holding the same key can
                    // read it.
                    FoxBaseSPUtils.getInstance().setString(mkey, mAdslotId + "");
                }
                FoxBaseLogger.jLog().d(TAG + "——>onAdClick" + mData.getActivityUrl());
                // Opens the landing page with this view's key, which is how close events and the
                // activity instance find their way back to update.
                FoxActivity.starActivity(getContext(), mkey, FoxStringUtil.appandUrl(mData.getActivityUrl()), 5);
                // Only the first tap per ad sends the click report. The listener and the page open
                // on every tap.
                if (!is_clicked) {
                    doResponse(1);
                    is_clicked = true;
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * logType 0 reports exposure and 1 reports a click. Any other value, or an ad without the
     * matching URL, sends nothing.
     */
    private void doResponse(int logType) {
        try {
            if (mData == null)
                return;
            String url = null;
            if (logType == 0) {
                url = mData.getReportExposureUrl();
            } else if (logType == 1) {
                url = mData.getReportClickUrl();
            }
            if (FoxBaseCommonUtils.isEmpty(url))
                return;
            FoxBaseLogger.jLog().d(TAG + "——>doResponse——>logType:" + logType + "——>url:" + url);
            // A fire-and-forget POST whose reply and errors are not passed to the listener.
            OkGo.<String>post(url).execute(new StringCallback() {
                @Override
                public void onSuccess(Response<String> response) {
                }

                @Override
                public void onError(Response<String> response) {
                    super.onError(response);
                }
            });
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @NonNull
    @Override
    public View getView() {
        return this;
    }

    @Override
    public void update(String key, Object value) {
        try {
            // Keys are matched with contains, so a key only needs to include the marker. The value
            // is passed on as the close detail.
            if (!FoxBaseCommonUtils.isEmpty(key) && key.contains("key_ad_clos")) {
                if (mFoxListener != null) {
                    FoxBaseLogger.jLog().d(TAG + "——>onAdActivityClose:" + (String) value);
                    mFoxListener.onAdActivityClose((String) value);
                }
            } else if (!FoxBaseCommonUtils.isEmpty(key) && key.contains("key_activity_example")) {
                // The activity is held weakly, so this view does not keep a finished landing page
                // in memory.
                activityWeakReference = new WeakReference<>((FoxActivity) value);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Filled by update when the opened FoxActivity reports itself. It stays null if no page has
     * opened.
     */
    private WeakReference<FoxActivity> activityWeakReference;

    /** The slot the ad came from; the landing page it opens is told it. */
    public void setSlotId(int adslotId) {
        mAdslotId = adslotId;
    }

    /**
     * Sends a message to the ad's landing page, once the page has opened.
     */
    public void sendMessage(int code, String message) {
        try {
            if (activityWeakReference != null) {
                // The activity handle reaches this view only through update with the activity key.
                activityWeakReference.get().sendMessage(code, message);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
}
