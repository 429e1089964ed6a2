/*
 * Fetches one ad for a slot with a signed GET request and reports exposure and click events for
 * it, without drawing anything itself. loadAd stores the slot and an optional user id. requestAd
 * then reads the app key and secret from manifest meta-data and signs the request. Its OkGo
 * callback parses the body into adResponse and adItem and hands the item to the listener as JSON.
 * adExposed and adClicked act only after a response has been parsed, and reportEvent also needs
 * adItem, a slot id and both keys, so reports only follow a successful load.
 */
package com.selbevia.midunovel.view;

import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;

import com.selbevia.midunovel.view.tools.AdLogger;
import com.selbevia.midunovel.view.video.model.AdResponse;
import com.selbevia.midunovel.view.video.utils.CommonUtils;
import com.selbevia.midunovel.view.video.utils.JsonUtils;
import com.lzy.okgo.OkGo;
import com.lzy.okgo.callback.StringCallback;
import com.lzy.okgo.model.Response;
import com.lzy.okgo.request.GetRequest;

public class FoxCustomerTm {

    private boolean clicked = false;

    /**
     * Set after the first exposure report and never cleared, not even by loadAd, so adExposed
     * reports at most one exposure per instance.
     */
    private boolean exposed = false;

    private Context context;

    private FoxNsTmListener listener;

    private int adslotId;

    private String appKey;

    private String appSecret;

    private String md;

    private int nonce;

    private long timestamp;

    private String signature;

    private String deviceId;

    private String userId ;

    /**
     * Set from every non-empty successful response, even one without an ad item; adExposed and
     * adClicked test it, while reportEvent tests adItem.
     */
    private AdResponse adResponse;

    private AdResponse.AdItem adItem;

    public FoxCustomerTm(Context context) {
        this.context = context;
    }

    public void destroy(){

    }

    public void setAdListener(FoxNsTmListener listener) {
        this.listener = listener;
    }

    public void adExposed() {
        if (adResponse != null && !exposed) {
            reportEvent(0);
            exposed = true;
        }
    }

    public void adClicked() {
        // Unlike adExposed there is no once-only check, so each call made while an ad item is held
        // sends another click report.
        if (adResponse != null) {
            reportEvent(1);
            clicked = true;
        }
    }

    public void loadAd(int adslotId) {
        this.adslotId = adslotId;
        // An empty user id makes requestAd leave the userId parameter off the request.
        userId = "";
        requestAd(adslotId,userId);
    }

    public void loadAd(int adslotId, String userId){
        this.adslotId = adslotId;
        this.userId = userId;
        requestAd(adslotId,this.userId);
    }

    private void requestAd(int adslotId, String userId) {
        try {
            // The keys are read from the app's manifest meta-data on every request. If the package
            // lookup fails, the exception is swallowed and the previous values stay for the check
            // below; on a first call those values are null.
            ApplicationInfo applicationInfo = context.getPackageManager().getApplicationInfo(context.getPackageName(), PackageManager.GET_META_DATA);
            appKey = applicationInfo.metaData.getString("TUIA_APPKEY");
            appSecret = applicationInfo.metaData.getString("TUIA_APPSECRET");
        } catch (PackageManager.NameNotFoundException e) {
        }
        // Thrown on the caller's thread, before any network call, when the slot id is 0 or
        // CommonUtils.isEmpty rejects either key.
        if (adslotId == 0 || CommonUtils.isEmpty(appKey) || CommonUtils.isEmpty(appSecret)) {
            throw new IllegalStateException("app_key app_secret or adslot_id not set");
        }
        md = CommonUtils.getMd(context);
        // Gives a six-digit number from 100000 to 999999; for example, Math.random() of 0.5 yields
        // (4.5 + 1) * 100000 = 550000.
        nonce = (int) ((Math.random() * 9 + 1) * 100000);
        timestamp = System.currentTimeMillis();
        // The secret goes only into the signed string, in the fixed order appSecret, md, nonce,
        // timestamp, and is never a request parameter; md, nonce and timestamp are sent beside the
        // signature.
        signature = CommonUtils.sign("appSecret=" + appSecret + "&md=" + md + "&nonce=" + nonce + "&timestamp=" + timestamp);
        deviceId = CommonUtils.getDeviceId(context);
        GetRequest request = OkGo.<String>get("https://engine.adserver.example/index/serving")
                .params("adslotId", adslotId)
                .params("appKey", appKey)
                .params("md", md)
                .params("timestamp", timestamp)
                .params("nonce", nonce)
                .params("signature", signature)
                .params("isimageUrl", "1")
                .params("device_id", deviceId);

        if (!CommonUtils.isEmpty(userId)){
            request.params("userId",userId);
        }
        
        request.execute(new StringCallback() {
            @Override
            public void onSuccess(Response<String> response) {
                if (response != null) {
                    if (!CommonUtils.isEmpty(response.body())) {
                        // A response without an ad item still replaces adResponse, but adItem
                        // keeps its value from any earlier load.
                        adResponse = JsonUtils.fromJson(response.body(), AdResponse.class);
                        if (adResponse.getAdItem() != null) {
                            adItem = adResponse.getAdItem();
                            if (listener != null && adItem != null) {
                                listener.onReceiveAd(JsonUtils.toJson(adItem));
                            }
                        } else {
                            AdLogger.getInstance().error(response != null ? response.body() : "data is empty");
                            if (listener != null) {
                                listener.onFailedToReceiveAd();
                            }
                        }
                    } else {
                        AdLogger.getInstance().error(response != null ? response.getException() : "response.body() is empty");
                        if (listener != null) {
                            listener.onFailedToReceiveAd();
                        }
                    }

                }
            }



            @Override
            public void onError(Response<String> response) {
                super.onError(response);
                AdLogger.getInstance().error(response != null ? response.body() : "onError");
                if (listener != null) {
                    listener.onFailedToReceiveAd();
                }
            }
        });
    }

    // type 0 reports an exposure, type 1 a click
    private void reportEvent(int type) {
        // Reporting is skipped silently until a load has set adItem and the slot id and both keys
        // are in place.
        if (adItem == null || adslotId == 0 || CommonUtils.isEmpty(appKey) || CommonUtils.isEmpty(appSecret)) {
            return;
        }
        String url = null;
        if (type == 0) {
            url = adItem.getExposureUrl();
        } else if (type == 1) {
            url = adItem.getClickUrl();
        }
        if (CommonUtils.isEmpty(url)) {
            return;
        }
        // Only the device id is added to the event URL taken from the ad item.
        GetRequest request = OkGo.<String>get(url)
                .params("device_id", CommonUtils.getDeviceId(context));

        request.execute(new StringCallback() {
            @Override
            public void onSuccess(Response<String> response) {
                if (response != null) {
                    if (!CommonUtils.isEmpty(response.body())) {
                        AdLogger.getInstance().error("http://ecb.adlog.example/video/sdkEngineUrl" + response.body());
                    } else {
                        AdLogger.getInstance().error("http://ecb.adlog.example/video/sdkEngineUrl" + (response != null ? response.getException() : "response.body() is empty"));
                    }
                }
            }

            @Override
            public void onError(Response<String> response) {
                super.onError(response);
                AdLogger.getInstance().error("http://ecb.adlog.example/video/sdkEngineUrl" + (response != null ? response.body() : "onError"));
            }
        });
    }
}
