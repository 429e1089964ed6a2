/*
 * Requests one ad for a slot from an ad-serving endpoint and passes the returned data bean to a
 * FoxNsTmListener as a JSON string. Exposure and click are then reported at most once per loaded
 * ad. A caller sets the listener and optionally an app key and secret, then calls a loadAd
 * overload. The request is signed, and the parsed response is kept in shared fields that
 * adExposed, adClicked and doResponse read later. Each instance registers with FoxListenerManager
 * under a random key, receives close, message and activity events through update, and is
 * unregistered by destroy.
 */
package com.selbevia.midunovel.view;

import android.content.Context;

import com.selbevia.midunovel.base.okgo.OkGo;
import com.selbevia.midunovel.base.okgo.callback.StringCallback;
import com.selbevia.midunovel.base.okgo.model.Response;
import com.selbevia.midunovel.base.okgo.request.PostRequest;
import com.selbevia.midunovel.base.util.FoxBaseCommonUtils;
import com.selbevia.midunovel.base.util.FoxBaseLogger;
import com.selbevia.midunovel.base.util.FoxBaseSPUtils;
import com.selbevia.midunovel.view.video.Constants;
import com.selbevia.midunovel.view.video.FoxListenerObserver;
import com.selbevia.midunovel.view.video.bean.FoxResponseBean;
import com.selbevia.midunovel.view.video.utils.FoxGsonUtil;
import com.selbevia.midunovel.view.video.utils.FoxListenerManager;

import java.lang.ref.WeakReference;
import java.security.SecureRandom;
import java.util.UUID;

public class FoxCustomerTm implements FoxListenerObserver {
    private static final String TAG = "FoxCustomerTm";
    /**
     * One generator is shared by all instances and used only for the request nonce.
     */
    private static final SecureRandom NONCE_RANDOM = new SecureRandom();

    private Context mContext;
    private FoxNsTmListener mAdListener;
    private int mAdslotId;
    private String mAppKey;
    private String mAppSecret;
    private String mUserId;
    /**
     * A random UUID made per instance. It is the observer key, the preference key that
     * openFoxActivity writes the slot id under, and the key handed to FoxActivity.
     */
    private String mkey;
    /**
     * Guards single click reporting; each successful load sets it back to false.
     */
    private boolean is_clicked = false;

    /**
     * Sent as the isimageUrl parameter. Only the three-argument loadAd changes it, and the new
     * value stays for every later load on this instance.
     */
    private int mIsImageUrl = 1;
    private boolean is_exposure = false;

    /**
     * Holds either the server's data bean or one built by load(sdkUrl). doResponse reads its
     * report URLs from here.
     */
    private FoxResponseBean.DataBean data;
    /**
     * adExposed and adClicked do nothing while this is null, so an instance that has only called
     * load(sdkUrl) never reports.
     */
    private FoxResponseBean mTmResponse;
    private WeakReference<FoxActivity> activityWeakReference;

    public FoxCustomerTm(Context context) {
        mContext = context;
        mkey = UUID.randomUUID().toString();
        // Registration happens in the constructor, so destroy must be called to remove this
        // instance from the manager.
        FoxListenerManager.getInstance().registrationObserver(mkey, this);
    }

    public void setAdListener(FoxNsTmListener listener) {
        mAdListener = listener;
    }


    public void loadAd(int adslotId) {
        mAdslotId = adslotId;
        // An empty user id makes loadAdRequest omit the userId parameter and skip appending it to
        // the landing URL.
        mUserId = "";
        loadAdRequest(adslotId, mUserId);
    }

    public void loadAd(int adslotId, String userId) {
        mAdslotId = adslotId;
        mUserId = userId;
        loadAdRequest(adslotId, mUserId);
    }

    public void loadAd(int adslotId, String userId, int isImageUrl) {
        mAdslotId = adslotId;
        mUserId = userId;
        mIsImageUrl = isImageUrl;
        loadAdRequest(adslotId, mUserId);
    }

    /**
     * Builds a bean holding only the given URL and hands it to the listener without any network
     * call. The exposure and click flags and mTmResponse are left unchanged.
     */
    public void load(String sdkUrl) {
        data = new FoxResponseBean.DataBean();
        data.setActivityUrl(sdkUrl);
        if (mAdListener != null) {
            mAdListener.onReceiveAd(FoxGsonUtil.GsonString(data));
        }
    }

    public void setConfigInfo(String appKey, String appSecret) {
        mAppKey = appKey;
        mAppSecret = appSecret;
    }

    private void loadAdRequest(int adslotId, String userId) {
        try {
            FoxBaseLogger.jLog().d("FoxCustomerTm——>" + "loadAdRequest->start");
            // If either configured value is missing, both are replaced by the global key and
            // secret, so a key set without a secret is discarded.
            if (FoxBaseCommonUtils.isEmpty(mAppKey) ||
                    FoxBaseCommonUtils.isEmpty(mAppSecret)) {
                mAppKey = FoxBaseCommonUtils.getAppKey();
                mAppSecret = FoxBaseCommonUtils.getAppSecret();
            }
            // A slot id of 0 counts as unset. In that case, or while the key or secret is still
            // empty, the load fails without sending a request, and nothing is logged when no
            // listener is set.
            if (adslotId == 0 || FoxBaseCommonUtils.isEmpty(mAppKey) || FoxBaseCommonUtils.isEmpty(mAppSecret)) {
                if (mAdListener != null) {
                    mAdListener.onFailedToReceiveAd();
                    FoxBaseLogger.jLog().d("FoxCustomerTm——>" + "onFailedToReceiveAd:app_key app_secret or adslot_id not set");
                }
                return;
            }
            FoxBaseLogger.jLog().d("FoxCustomerTm——>" + "loadAdRequest");
            String md = FoxBaseCommonUtils.getMD();
            // six-digit nonce in [100000, 1000000)
            int nonce = 100000 + NONCE_RANDOM.nextInt(900000);
            // The timestamp is in milliseconds and is sent unchanged alongside the signature that
            // covers it.
            long timestamp = System.currentTimeMillis();
            // request signature: SHA-1 over the secret, device md, nonce and timestamp
            String signatureStr = "appSecret=" + mAppSecret + "&md=" + md + "&nonce=" + nonce + "&timestamp=" + timestamp;
            String sign = FoxBaseCommonUtils.sha1(signatureStr);
            String imei = FoxBaseCommonUtils.getIMEI();

            PostRequest postRequest = OkGo.<String>post("https://engine.adserver.example/index/sdk/serving")
                    .params("adslotId", adslotId + "")
                    .params("appKey", mAppKey)
                    .params("md", md)
                    .params("timestamp", timestamp)
                    .params("nonce", nonce)
                    .params("signature", sign)
                    .params("sourceType", "1")
                    .params("isimageUrl", mIsImageUrl)
                    .params("device_id", imei + "");
            // userId is sent only when non-empty, matching the check on the default empty string
            // set by loadAd(int).
            if (!FoxBaseCommonUtils.isEmpty(userId)) {
                postRequest.params("userId", userId);
            }
            // The request is asynchronous, so success or failure reaches the listener later from
            // the callback, never from this call.
            postRequest.execute(new StringCallback() {
                @Override
                public void onSuccess(Response<String> response) {
                    try {
                        // A null response or an empty body counts as a failed load.
                        if (response == null || response.body() == null
                                || FoxBaseCommonUtils.isEmpty(response.body())) {
                            if (mAdListener != null) {
                                mAdListener.onFailedToReceiveAd();
                            }
                            return;
                        }
                        FoxBaseLogger.jLog().d("FoxCustomerTm——>" + "loadAdRequest——>" + "onSuccess:" + response.body());
                        mTmResponse = FoxGsonUtil.GsonToBean(response.body(), FoxResponseBean.class);
                        // Only data flagged as sdkType is accepted; any other response, including
                        // one without data, is reported as a failure.
                        if (mTmResponse != null && mTmResponse.getData() != null && mTmResponse.getData().isSdkType()) {
                            data = mTmResponse.getData();
                            if (mAdListener != null && data != null) {
                                // Appends the user id with the right separator: "page?a=1" becomes
                                // "page?a=1&userId=u7", and "page" becomes "page?userId=u7".
                                if (!FoxBaseCommonUtils.isEmpty(data.getActivityUrl()) && !FoxBaseCommonUtils.isEmpty(mUserId)) {
                                    if (data.getActivityUrl().contains("?")) {
                                        data.setActivityUrl(data.getActivityUrl() + "&userId=" + mUserId);
                                    } else {
                                        data.setActivityUrl(data.getActivityUrl() + "?userId=" + mUserId);
                                    }
                                }
                                // Resetting both flags lets the new ad report its own exposure and
                                // click once each.
                                is_exposure = false;
                                is_clicked = false;
                                mAdListener.onReceiveAd(FoxGsonUtil.GsonString(data));
                            }
                        } else {
                            if (mAdListener != null) {
                                mAdListener.onFailedToReceiveAd();
                            }
                        }
                    } catch (Exception e) {
                        // Parse errors or bad fields in the body end up here and are reported as a
                        // failed load.
                        if (mAdListener != null) {
                            mAdListener.onFailedToReceiveAd();
                        }
                    }
                }

                @Override
                public void onError(Response<String> response) {
                    super.onError(response);
                    FoxBaseLogger.jLog().d("FoxCustomerTm——>" + "loadAdRequest——>" + "onError:" + (response != null ? response.getException() + "" : ""));
                    if (mAdListener != null) {
                        mAdListener.onFailedToReceiveAd();
                    }
                }
            });
        } catch (Exception exception) {
            // Covers exceptions thrown while the request is built, such as from signing or from
            // reading device data.
            FoxBaseLogger.jLog().d("FoxCustomerTm——>" + "loadAdRequest——>" + "onException:" + (exception != null ? exception.getCause() + "" : ""));
            exception.printStackTrace();
            if (mAdListener != null) {
                mAdListener.onFailedToReceiveAd();
            }
        }

    }


    /**
     * An empty URL is ignored. Otherwise the slot id is stored as a string under this instance's
     * key before FoxActivity is started with that same key.
     */
    public void openFoxActivity(String url) {
        if (!FoxBaseCommonUtils.isEmpty(url)) {
            FoxBaseLogger.jLog().d("FoxCustomerTm——>" + "openFoxActivity:url->" + url);

            if (!FoxBaseCommonUtils.isEmpty(mkey)) {
                FoxBaseSPUtils.getInstance().setString(mkey, mAdslotId + "");
            }
            FoxActivity.starActivity(mContext, mkey, url, Constants.BUNDLE_KEY_FROM_FOXCUSTOMERTM);
        }
    }

    public void adExposed() {
        // Reports an exposure only after a server response, and only once until the next
        // successful load.
        if (mTmResponse != null && !is_exposure) {
            doResponse(0);
            is_exposure = true;
        }
    }

    public void adClicked() {
        if (mTmResponse != null && !is_clicked) {
            doResponse(1);
            is_clicked = true;
        }
    }

    /**
     * Forwards the message to the activity last received through update. Any exception, including
     * one from a cleared reference, is caught and printed.
     */
    public void sendMessage(int flag, String data) {
        try {
            if (activityWeakReference != null) {
                activityWeakReference.get().sendMessage(flag, data);
            }
        } catch (Exception exception) {
            exception.printStackTrace();
        }
    }

    /** Reports an exposure (0) or click (1) to the URL supplied with the ad. */
    private void doResponse(final int logType) {
        try {
            // No data bean means nothing has been loaded, so there is nothing to report.
            if (data == null) {
                return;
            }
            String url = null;
            if (logType == 0) {
                url = data.getReportExposureUrl();
            } else if (logType == 1) {
                url = data.getReportClickUrl();
            }
            // A missing report URL for the requested type quietly skips the report.
            if (FoxBaseCommonUtils.isEmpty(url)) {
                return;
            }

            FoxBaseLogger.jLog().d("FoxCustomerTm——>" + "doResponse——>logType:" + logType + "——>url:" + url);

            // The report is fire-and-forget: both callbacks ignore the result, and the device id
            // is added as a parameter.
            OkGo.<String>post(url).params("device_id", FoxBaseCommonUtils.getIMEI()).execute(new StringCallback() {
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

    @Override
    public void update(String key, Object object) {
        try {
            if (FoxBaseCommonUtils.isEmpty(key)) {
                return;
            }
            // Keys are matched by substring in this order, so a key containing several markers is
            // handled by the first match only. A failed cast of the payload is caught below.
            if (key.contains("key_ad_clos")) {
                if (mAdListener != null) {
                    FoxBaseLogger.jLog().d("FoxCustomerTm——>" + "onAdActivityClose:" + object);
                    mAdListener.onAdActivityClose((String) object);
                }
            } else if (key.contains("key_ad_message")) {
                if (mAdListener != null) {
                    FoxBaseLogger.jLog().d("FoxCustomerTm——>" + "onAdActivityMessage:" + object);
                    mAdListener.onAdMessage((String) object);
                }
            } else if (key.contains("key_activity_example")) {
                // Holds the activity weakly, so this object does not keep it alive; sendMessage
                // reads it from here.
                activityWeakReference = new WeakReference<FoxActivity>((FoxActivity) object);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Clears the activity reference and unregisters from the manager; the ad listener and loaded
     * data are kept.
     */
    public void destroy(){
        try {
            if (activityWeakReference != null) {
                activityWeakReference.clear();
            }
            FoxBaseLogger.jLog().d("FoxCustomerTm——>" + "destroy:");
            FoxListenerManager.getInstance().unregistrationObserver(mkey, this);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
}
