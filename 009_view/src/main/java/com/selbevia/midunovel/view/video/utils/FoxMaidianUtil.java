/*
 * Builds and sends event reports over HTTP. A caller gets an instance from build with an event
 * type, chains set for each extra field, and then calls post or postCheck. The collected fields
 * are copied into a JSON object together with device details and sent asynchronously through OkGo.
 * post wraps the fields in an envelope with the type and a group of "1", while postCheck sends the
 * flat field object to a separate test-log endpoint. Responses are ignored, and any failure while
 * building the request is only printed.
 */
package com.selbevia.midunovel.view.video.utils;

import android.annotation.SuppressLint;
import android.os.Build;

import com.selbevia.midunovel.base.okgo.OkGo;
import com.selbevia.midunovel.base.okgo.callback.StringCallback;
import com.selbevia.midunovel.base.okgo.model.Response;
import com.selbevia.midunovel.base.util.FoxBaseCommonUtils;
import com.selbevia.midunovel.base.util.FoxBaseSPUtils;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import org.json.JSONObject;

public class FoxMaidianUtil {
    private String TAG = "FoxMaidianUtil";
    private String mCode = "0";
    private int type = 1;
    /**
     * Created on the first set or post call; a repeated key keeps only its last value.
     */
    private Map<String, String> mMap;

    /**
     * Event types for build; any other int, such as the route activity's 157, is sent unchanged.
     */
    public static final int SHOW = 1;
    public static final int CLICK = 2;

    public static FoxMaidianUtil build(int type) {
        return new FoxMaidianUtil(type);
    }

    private FoxMaidianUtil(int type) {
        this.type = type;
    }

    public static FoxMaidianUtil build(String code, int type) {
        return new FoxMaidianUtil(code, type);
    }

    private FoxMaidianUtil(String code, int type) {
        this.mCode = code;
        this.type = type;
    }

    /**
     * Returns this so calls can chain. Each value is later turned into text with "" +, so a null
     * value arrives as the string "null".
     */
    public FoxMaidianUtil set(String key, String value) {
        if (mMap == null) {
            mMap = new HashMap<>();
        }
        mMap.put(key, value);
        return this;
    }

    @SuppressLint("CheckResult")
    public void post() {
        if (mMap == null) {
            mMap = new HashMap<>();
        }
        try {
            JSONObject body = new JSONObject();

            JSONObject exParam = new JSONObject();
            if (mMap != null && mMap.size() != 0) {
                Iterator iter = mMap.entrySet().iterator();
                while (iter.hasNext()) {
                    Map.Entry entry = (Map.Entry) iter.next();
                    exParam.put((String) entry.getKey(), "" + entry.getValue());
                }
            }
            exParam.put("version", "1.8.0.8");
            exParam.put("device_id", FoxBaseCommonUtils.getIMEI());
            exParam.put("device_type", FoxBaseCommonUtils.getPhoneType() + "");
            exParam.put("connection_type", FoxBaseCommonUtils.getNetworkType() + "");
            exParam.put("os_type", "Android");
            exParam.put("os_version", Build.VERSION.RELEASE + "");
            exParam.put("brand_name", Build.MANUFACTURER);
            exParam.put("ua", FoxBaseCommonUtils.getUserAgent());
            // The resulting body is {"json": {fields...}, "type": type, "group": "1"}, with type
            // as a JSON number and group as a string.
            body.put("json", exParam);
            body.put("type", type);
            body.put("group", "1");
            // The request runs asynchronously, so post returns before any response arrives;
            // success is ignored and an error reaches only the base callback.
            OkGo.<String>post("https://engine.adsdk.example/api/v1/activity/sdkBuryPoint")
                    .upJson(body).execute(new StringCallback() {
                @Override
                public void onSuccess(Response<String> response) {

                }

                @Override
                public void onError(Response<String> response) {
                    super.onError(response);
                }

            });
        } catch (Exception e) {
            // A failure while building the JSON lands here, and then nothing is sent.
            e.printStackTrace();
        }


    }

    /**
     * Sends the fields without the type envelope. The device field is named "deviceId" here rather
     * than post's "device_id", and the stored oaid is added, which defaults to an empty string.
     */
    @SuppressLint("CheckResult")
    public void postCheck() {
        if (mMap == null) {
            mMap = new HashMap<>();
        }
        try {
            JSONObject exParam = new JSONObject();
            if (mMap != null && mMap.size() != 0) {
                Iterator iter = mMap.entrySet().iterator();
                while (iter.hasNext()) {
                    Map.Entry entry = (Map.Entry) iter.next();
                    exParam.put((String) entry.getKey(), "" + entry.getValue());
                }
            }
            // The "" + prefix turns a null IMEI into the text "null" instead of dropping the key,
            // which JSONObject.put does for a null value.
            exParam.put("deviceId", "" + FoxBaseCommonUtils.getIMEI());
            exParam.put("oaid", "" + FoxBaseSPUtils.getInstance().getString("tuia_sdk_app_oaid", ""));
            exParam.put("version", "1.8.0.8");
            exParam.put("os_type", "Android");
            exParam.put("os_version", Build.VERSION.RELEASE + "");
            exParam.put("brand_name", Build.MANUFACTURER);

            OkGo.<String>post("https://activity.adsdk.example/reportTestLog/sdkTestTool")
                    .upJson(exParam).execute(new StringCallback() {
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


}
