/*
 * Builds and sends ad-event reports over HTTP using OkGo. A caller gets an instance from a build
 * factory, adds string fields with chained set calls, then calls post or postVideo. Both methods
 * copy those fields into a JSON object, add fixed device and platform fields, and send an
 * asynchronous POST whose result is only logged or ignored. post sends a nested JSON body, while
 * postVideo sends form parameters and needs an event code other than the default.
 */
package com.selbevia.midunovel.view.video.utils;

import android.annotation.SuppressLint;
import android.content.Context;
import android.os.Build;
import android.util.Log;

import com.selbevia.midunovel.base.util.FoxBaseCommonUtils;
import com.selbevia.midunovel.view.FoxSDK;
import com.lzy.okgo.OkGo;
import com.lzy.okgo.callback.StringCallback;
import com.lzy.okgo.model.Response;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONObject;

public class FoxMaidianUtil {

    private String TAG = "FoxMaidianUtil";

    /**
     * Instances from this factory keep the default code "0", so they suit post only.
     */
    public static FoxMaidianUtil build(int type) {
        return new FoxMaidianUtil(type);
    }

    /**
     * "0" means no event code; postVideo refuses to send while mCode holds it, even when a caller
     * passes "0" explicitly.
     */
    private String mCode = "0";

    public static FoxMaidianUtil build(String code, int type) {
        return new FoxMaidianUtil(code, type);
    }

    private FoxMaidianUtil(int type) {
        this.type = type;
    }

    private FoxMaidianUtil(String code, int type) {
        mCode = code;
        this.type = type;
    }

    /** 设置属性 */
    public FoxMaidianUtil set(String key, String value) {
        // The map is created on the first set call; a repeated key replaces the earlier value, and
        // returning this lets calls chain.
        if (mMap == null) {
            mMap = new HashMap<>();
        }
        mMap.put(key, value);
        return this;
    }

    private Map<String, String> mMap;
    public static final int SHOW = 1;
    public static final int CLICK = 2;

    //1 为展示，2 为点击
    private int type = SHOW;

    /** 事件上报 */
    @SuppressLint("CheckResult")
    public void post(Context context) {
        // Ensures a report with only the fixed fields is still sent when set was never called.
        if (mMap == null) {
            mMap = new HashMap<>();
        }
        try {
            JSONObject jsonObject = new JSONObject();
            JSONObject json = new JSONObject();
            if (mMap != null && mMap.size() != 0) {
                for (Map.Entry<String, String> entry : mMap.entrySet()) {
                    // Values are concatenated to strings, so a null value becomes the text "null".
                    json.put(entry.getKey(), "" + entry.getValue());
                }
            }
            // Fixed fields are written after the caller's, so a caller key such as os_type is
            // overwritten.
            json.put("version", "" + "1.4.0.0");
            json.put("device_id", FoxBaseCommonUtils.getIMEI());
            json.put("device_type", "" + FoxBaseCommonUtils.getPhoneType());
            json.put("connection_type", "" + FoxBaseCommonUtils.getNetworkType());
            json.put("os_type", "Android");
            json.put("os_version", "" + Build.VERSION.RELEASE);
            json.put("brand_name", Build.MANUFACTURER);
            json.put("ua", FoxBaseCommonUtils.getUserAgent());

            // Caller and device fields nest under the key json, with type and group beside it at
            // the top level of the request body.
            jsonObject.put("json", json);
            jsonObject.put("type", type);
            jsonObject.put("group", "1");
            OkGo.<String>post("https://engine.adsdk.example/api/v1/activity/sdkBuryPoint")
                    .upJson(jsonObject)
                    .execute(new StringCallback() {
                        // The response is ignored and onError only defers to the default callback,
                        // so a failed report is not retried.
                        @Override
                        public void onSuccess(Response<String> response) {
                        }

                        @Override
                        public void onError(Response<String> response) {
                            super.onError(response);
                        }
                    });
        } catch (Exception e) {
            // A JSON error is printed and swallowed, so no request goes out and the caller is not
            // told.
            e.printStackTrace();
        }
    }

    /** 视频上报*/
    @SuppressLint("CheckResult")
    public void postVideo() {
        if (mCode.equals("0")) {
            Log.d(TAG, "CODE IS NULL");
            return;
        }
        if (mMap == null) {
            mMap = new HashMap<>();
        }
        try {
            JSONObject json = new JSONObject();

            if (mMap != null && mMap.size() != 0) {
                for (Map.Entry<String, String> entry : mMap.entrySet()) {
                    json.put(entry.getKey(), "" + entry.getValue());
                }
            }
            json.put("event", "" + mCode);
            json.put("version", "" + "1.4.0.0");
            // Unlike post, the device id comes from a different helper fed with the SDK-wide
            // context.
            json.put("device_id", FoxBaseCommonUtils.getPesudoDeviceId(FoxSDK.getContext()));
            json.put("device_type", "" + FoxBaseCommonUtils.getPhoneType());
            json.put("connection_type", "" + FoxBaseCommonUtils.getNetworkType());
            json.put("os_type", "Android");
            json.put("os_version", "" + Build.VERSION.RELEASE);
            //广告类型 activity:红包浮窗 1 精彩评论上报 2 视频 3 开屏 4 普通banner 5 详情页 6 动漫 7 页内悬浮窗banner 8 自定义悬浮窗banner 9 阅读器内部更多 10
            json.put("activity_type", "3");
            json.put("is_sdk", "1");

            // The JSON is sent as a string in the form parameter content, with type as a separate
            // parameter.
            OkGo.<String>post("https://log.adsdk.example/log/inner")
                    .params("content", json.toString())
                    .params("type", type)
                    .execute(new StringCallback() {
                        @Override
                        public void onSuccess(Response<String> response) {
                            Log.d("StringCallback", "onSuccess" + response.message());
                        }

                        @Override
                        public void onError(Response<String> response) {
                            super.onError(response);
                            Log.d("StringCallback", "onError" + response.message());
                        }
                    });
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
}
