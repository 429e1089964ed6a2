/*
 * Requests one ad from a serving endpoint and reports results to a FoxNsTmListener. loadAd reads
 * an app key and secret from manifest meta-data, signs the request with a random nonce and a
 * timestamp, and parses the JSON reply into FoxResponseBean. The ad data is handed back to the
 * listener as a JSON string. Callers then report exposure and clicks via adExposed and adClicked,
 * and can open the landing page in FoxActivity. Each instance registers with FoxListenerManager
 * under a random observer id, receives close messages in update and unregisters in destroy.
 */
package com.selbevia.midunovel.view;

import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;

import com.selbevia.midunovel.base.util.FoxBaseCommonUtils;
import com.selbevia.midunovel.view.video.FoxListenerObserver;
import com.selbevia.midunovel.view.video.bean.FoxResponseBean;
import com.selbevia.midunovel.view.video.utils.FoxGsonUtil;
import com.selbevia.midunovel.view.video.utils.FoxListenerManager;
import com.lzy.okgo.OkGo;
import com.lzy.okgo.callback.StringCallback;
import com.lzy.okgo.model.Response;
import com.lzy.okgo.request.PostRequest;

import java.util.UUID;

public class FoxCustomerTm implements FoxListenerObserver {

    private Context context;
    /**
     * May be null; every callback checks it first.
     */
    private FoxNsTmListener listener;

    private FoxResponseBean responseBean;
    /**
     * Replaced on each successful load. Exposure and click reports read their URLs from it.
     */
    private FoxResponseBean.DataBean adData;

    private String appKey;
    private String appSecret;
    private String signature;
    private String md;
    private long timestamp;
    private int nonce;
    private String imei;
    private int adSlotId;
    private String userId;

    private boolean clicked = false;
    /**
     * Reset to false on each successful load, so every newly loaded ad gets one exposure report.
     */
    private boolean exposed = false;

    /**
     * A random UUID used as the registration key and passed to FoxActivity as fromAd.
     */
    private String observerId;

    public FoxCustomerTm(Context context) {
        this.context = context;
        observerId = UUID.randomUUID().toString();
        // Registration happens at construction, so destroy must be called to remove this instance
        // from the manager.
        FoxListenerManager.getInstance().registrationObserver(observerId, this);
    }

    public void setAdListener(FoxNsTmListener listener) {
        this.listener = listener;
    }

    public void loadAd(int adId) {
        adSlotId = adId;
        // Cleared to "", so a user id from an earlier load is neither sent nor appended to the
        // activity URL.
        this.userId = "";
        requestAd(adId, userId);
    }

    public void loadAd(int adId, String userId) {
        this.adSlotId = adId;
        this.userId = userId;
        requestAd(adId, this.userId);
    }

    /**
     * Meta-data is re-read on every call. Failure is reported immediately for adId 0 or a missing
     * key or secret, without any network call.
     */
    private void requestAd(final int adId, String userId) {
        try {
            try {
                ApplicationInfo applicationInfo = context.getPackageManager().getApplicationInfo(context.getPackageName(), PackageManager.GET_META_DATA);
                if (applicationInfo.metaData != null) {
                    appKey = applicationInfo.metaData.getString("TUIA_APPKEY");
                    appSecret = applicationInfo.metaData.getString("TUIA_APPSECRET");
                }
            } catch (PackageManager.NameNotFoundException e) {
            }
            if (adId == 0 || FoxBaseCommonUtils.isEmpty(appKey) || FoxBaseCommonUtils.isEmpty(appSecret)) {
                if (listener != null) listener.onFailedToReceiveAd();
                return;
            }

            md = FoxBaseCommonUtils.getMD(context);
            // Math.random() is in [0,1), so (r*9+1)*100000 is in [100000,1000000) and the cast
            // gives a six-digit value. For example, r=0.5 gives 550000.
            nonce = (int) ((Math.random() * 9 + 1) * 100000);
            timestamp = System.currentTimeMillis();
            // Keys appear in alphabetical order, for example
            // "appSecret=S&md=M&nonce=550000&timestamp=T". The secret only goes into the hash and
            // is not sent as a parameter.
            signature = FoxBaseCommonUtils.sha1("appSecret=" + appSecret + "&md=" + md + "&nonce=" + nonce + "&timestamp=" + timestamp);
            imei = FoxBaseCommonUtils.getIMEI();

            PostRequest request = OkGo.post("https://ads.example/index/serving")
                    .params("adslotId", adId)
                    .params("appKey", appKey)
                    .params("md", md)
                    .params("timestamp", timestamp)
                    .params("nonce", nonce)
                    .params("signature", signature)
                    .params("isimageUrl", "1")
                    .params("device_id", imei);
            // The userId parameter is added only when it is non-empty.
            if (!FoxBaseCommonUtils.isEmpty(userId)) {
                request.params("userId", userId);
            }

            request.execute(new StringCallback() {
                @Override
                public void onSuccess(Response<String> response) {
                    try {
                        // An empty body, missing data or an exception while parsing reports
                        // failure.
                        if (response == null || FoxBaseCommonUtils.isEmpty(response.body())) {
                            if (listener != null) listener.onFailedToReceiveAd();
                            return;
                        }
                        responseBean = FoxGsonUtil.GsonToBean(response.body(), FoxResponseBean.class);
                        if (responseBean == null || responseBean.getData() == null) {
                            if (listener != null) listener.onFailedToReceiveAd();
                            return;

                        }
                        adData = responseBean.getData();
                        // Reset before notifying, so a re-load allows a new exposure report.
                        exposed = false;
                        if (listener != null && adData != null) {
                            // The user id is appended only when a listener exists. For "page?b=1"
                            // the result is "page?b=1&userId=u", and for "page" it is
                            // "page?userId=u". The change is stored back into adData.
                            if (!FoxBaseCommonUtils.isEmpty(adData.getActivityUrl()) && !FoxBaseCommonUtils.isEmpty(FoxCustomerTm.this.userId)) {
                                if (adData.getActivityUrl().contains("?")) { // 如果存在其他参数，追加到结尾
                                    adData.setActivityUrl(adData.getActivityUrl() + "&userId=" + FoxCustomerTm.this.userId);
                                } else {
                                    adData.setActivityUrl(adData.getActivityUrl() + "?userId=" + FoxCustomerTm.this.userId);
                                }
                            }
                            listener.onReceiveAd(FoxGsonUtil.GsonString(adData));
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                        if (listener != null) listener.onFailedToReceiveAd();
                    }
                }

                @Override
                public void onError(Response<String> response) {
                    super.onError(response);
                    if (listener != null) listener.onFailedToReceiveAd();
                }
            });
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Passes the observer id as fromAd and source number 7. FoxActivity sends that id with its
     * close message.
     */
    public void openFoxActivity(String url) {
        if (!FoxBaseCommonUtils.isEmpty(url)) {
            FoxActivity.starActivity(context, observerId, url, 7);
        }
    }

    /**
     * Exposure is reported at most once per loaded ad. A click is reported on every call.
     */
    public void adExposed() {
        if (responseBean != null && !exposed) {
            reportEvent(0);
            exposed = true;
        }
    }

    public void adClicked() {
        if (responseBean != null) {
            reportEvent(1);
            clicked = true;
        }
    }

    /**
     * Type 0 reads the exposure URL and type 1 the click URL. Any other type, or an empty URL,
     * returns without posting. The same slot, key and secret guard as requestAd applies. Only
     * device_id is sent, and the response is ignored.
     */
    private void reportEvent(int type) {
        try {
            if (adData != null) {
                if (adSlotId == 0 || FoxBaseCommonUtils.isEmpty(appKey) || FoxBaseCommonUtils.isEmpty(appSecret)) {
                    return;
                }
                String url = null;
                if (type == 0) {//曝光
                    url = adData.getReportExposureUrl();
                } else if (type == 1) {//点击
                    url = adData.getReportClickUrl();
                }
                if (FoxBaseCommonUtils.isEmpty(url)) return;

                OkGo.post(url).params("device_id", FoxBaseCommonUtils.getIMEI()).execute(new StringCallback() {
                    @Override
                    public void onSuccess(Response<String> response) {
                    }

                    @Override
                    public void onError(Response<String> response) {
                        super.onError(response);
                    }
                });
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }


    /**
     * Fires for any key containing the close key. The value is cast to String, and FoxActivity
     * sends either the layout data or "". A non-String value would throw, and that exception is
     * caught and printed.
     */
    @Override
    public void update(String key, Object value) {
        try {
            if (!FoxBaseCommonUtils.isEmpty(key) && key.contains("key_ad_clos") && listener != null) {
                listener.onAdActivityClose((String) value);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Unregisters under the same id used in the constructor.
     */
    public void destroy() {
        try {
            FoxListenerManager.getInstance().unregistrationObserver(observerId, this);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
}
