/*
 * Builds one tracking event: build sets its type, set adds text fields, and post sends them with
 * the app version and device details. postDownload first merges the ad's tracking fields into the
 * same map. The fields stay in the builder, so posting twice sends the event twice.
 */
package com.selbevia.midunovel.base.util;

import android.os.Build;

import com.selbevia.midunovel.base.BuildConfig;
import com.selbevia.midunovel.base.data.FoxBaseSdkDsmLogRspBean;
import com.selbevia.midunovel.base.okgo.OkGo;
import com.selbevia.midunovel.base.okgo.callback.StringCallback;
import com.selbevia.midunovel.base.okgo.model.Response;

import org.json.JSONObject;

import java.util.HashMap;
import java.util.Map;

/**
 * A bury point (tracking event): its type and fields, posted with the device's.
 */
public class FoxBaseMaidianUtil {
    private final int type;
    private final Map<String, String> mMap = new HashMap<>();

    private FoxBaseMaidianUtil(int type) {
        this.type = type;
    }

    public static FoxBaseMaidianUtil build(int type) {
        return new FoxBaseMaidianUtil(type);
    }

    public FoxBaseMaidianUtil set(String key, String value) {
        mMap.put(key, value);
        return this;
    }

    /**
     * Posts {"json":{fields, device fields}, "type":type, "group":"1"}; the answer is not read.
     */
    public void post() {
        try {
            JSONObject json = new JSONObject();
            for (Map.Entry<String, String> entry : mMap.entrySet()) {
                json.put(entry.getKey(), entry.getValue() + "");
            }
            // Device fields are put after the caller's, so a caller field with the same name is
            // overwritten.
            json.put("version", BuildConfig.VERSION_NAME);
            json.put("device_id", FoxBaseCommonUtils.getIMEI());
            json.put("device_type", "" + FoxBaseCommonUtils.getPhoneType());
            json.put("connection_type", "" + FoxBaseCommonUtils.getNetworkType());
            json.put("os_type", "Android");
            json.put("os_version", "" + Build.VERSION.RELEASE);
            json.put("brand_name", Build.MANUFACTURER);
            json.put("ua", FoxBaseCommonUtils.getUserAgent());
            JSONObject body = new JSONObject();
            body.put("json", json);
            body.put("type", type);
            body.put("group", "1");
            OkGo.post(BuildConfig.HOST + "/api/v1/activity/sdkBuryPoint")
                    .upJson(body)
                    .execute(new StringCallback() {
                        @Override
                        public void onSuccess(Response<String> response) {
                        }
                    });
        } catch (Exception e) {
            // A failure while building the JSON is only printed, and nothing is sent.
            e.printStackTrace();
        }
    }

    /**
     * Posts a download event with the ad's tracking-point fields, when it has them.
     */
    public void postDownload(FoxBaseSdkDsmLogRspBean dsmLog) {
        if (dsmLog != null) {
            // These entries overwrite fields of the same name set earlier, and the device fields
            // added in post overwrite them in turn.
            mMap.putAll(dsmLog);
        }
        post();
    }
}
