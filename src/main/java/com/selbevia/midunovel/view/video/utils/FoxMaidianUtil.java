/*
 * Builds and sends one tracking report per instance. A static factory fixes the event type,
 * chained set calls gather string pairs into a map, and post or postCheck merges them with device
 * and OS fields into JSON and sends it asynchronously through OkGo. post nests the values under a
 * "json" key beside the type and group, while postCheck puts everything at the top level and adds
 * the stored oaid. Both methods print any exception raised while building the report and ignore
 * the response.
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
import java.util.Map;

import org.json.JSONObject;

public class FoxMaidianUtil {

    private String TAG = "FoxMaidianUtil";

    public final static int SHOW = 1;

    public final static int CLICK = 2;


    public static FoxMaidianUtil build(int type) {
        return new FoxMaidianUtil(type);
    }

    private FoxMaidianUtil(int type) {
        this.type = type;
    }

    private String mCode = "0";

    public static FoxMaidianUtil build(String code, int type) {
        return new FoxMaidianUtil(code, type);
    }

    private FoxMaidianUtil(String code, int type) {
        this.mCode = code;
        this.type = type;
    }

    /**
     * Event type sent by post as "type". SHOW and CLICK are the named values, but any int passed
     * to build is kept unchecked.
     */
    private int type = SHOW;

    /**
     * Created on the first set or send call. Because it is a HashMap, setting the same key twice
     * keeps only the later value.
     */
    private Map<String, String> mMap;


    /**
     * Returns this so calls chain, e.g. build(CLICK).set("a", "1").post() sends "a":"1" inside
     * "json" with type 2.
     */
    public FoxMaidianUtil set(String key, String value) {
        if (mMap == null) {
            mMap = new HashMap<>();
        }
        mMap.put(key, value);
        return this;
    }

    /**
     * Sends the collected values together with device info as a tracking event of the given type.
     */
    @SuppressLint("CheckResult")
    public void post() {
        // Keeps the send working when set was never called; the loop below then adds nothing and
        // only device fields go out.
        if (mMap == null) {
            mMap = new HashMap<>();
        }
        try {
            JSONObject jsonObject = new JSONObject();
            JSONObject json = new JSONObject();
            if (mMap != null && mMap.size() != 0) {
                for (Map.Entry<String, String> entry : mMap.entrySet()) {
                    // The + "" turns a null value into the string "null", so the key is still
                    // written.
                    json.put(entry.getKey(), entry.getValue() + "");
                }
            }

            // Device fields are written after the custom entries, so a set("version", ...) is
            // overwritten here.
            json.put("version", "2.1.0.0");
            json.put("device_id", FoxBaseCommonUtils.getIMEI());
            json.put("device_type", "" + FoxBaseCommonUtils.getPhoneType());
            json.put("connection_type", "" + FoxBaseCommonUtils.getNetworkType());
            json.put("os_type", "Android");
            json.put("os_version", "" + Build.VERSION.RELEASE);
            json.put("brand_name", Build.MANUFACTURER);
            json.put("ua", FoxBaseCommonUtils.getUserAgent());


            // Final body shape: {"json":{...values and device fields...},"type":1,"group":"1"}.
            jsonObject.put("json", json);


            jsonObject.put("type", type);

            jsonObject.put("group", "1");

            // execute is asynchronous, so post returns before the request finishes, and the
            // callbacks do no further work.
            OkGo.<String>post("https://engine.adsdk.example/api/v1/activity/sdkBuryPoint")
                    .upJson(jsonObject)
                    .execute(new StringCallback() {
                        @Override
                        public void onSuccess(Response<String> response) {
                        }

                        @Override
                        public void onError(Response<String> response) {
                            super.onError(response);
                        }
                    });

        } catch (Exception e) {
            // 监听到异常后打印异常信息
            e.printStackTrace();
        }
    }


    /**
     * Sends the collected values together with device info to the SDK test tool endpoint.
     */
    @SuppressLint("CheckResult")
    public void postCheck() {
        if (mMap == null) {
            mMap = new HashMap<>();
        }
        try {
            JSONObject jsonObject = new JSONObject();
            if (mMap != null && mMap.size() != 0) {
                for (Map.Entry<String, String> entry : mMap.entrySet()) {
                    jsonObject.put(entry.getKey(), entry.getValue() + "");
                }
            }

            // postCheck uses its own key names (deviceId rather than device_id). The oaid is read
            // from shared preferences and defaults to an empty string.
            jsonObject.put("deviceId", FoxBaseCommonUtils.getIMEI() + "");
            jsonObject.put("oaid", FoxBaseSPUtils.getInstance().getString("tuia_sdk_app_oaid", "") + "");
            jsonObject.put("version", "2.1.0.0");
            jsonObject.put("os_type", "Android");
            jsonObject.put("os_version", "" + Build.VERSION.RELEASE);
            jsonObject.put("brand_name", Build.MANUFACTURER);


            OkGo.<String>post("https://activity.adsdk.example/reportTestLog/sdkTestTool")
                    .upJson(jsonObject)
                    .execute(new StringCallback() {
                        @Override
                        public void onSuccess(Response<String> response) {
                        }

                        @Override
                        public void onError(Response<String> response) {
                            super.onError(response);
                        }
                    });


        } catch (Exception e) {
            // 监听到异常后打印异常信息
            e.printStackTrace();
        }
    }

}
