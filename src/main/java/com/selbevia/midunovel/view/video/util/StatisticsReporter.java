package com.selbevia.midunovel.view.video.util;

import android.annotation.SuppressLint;
import android.content.Context;
import android.os.Build;

import com.blankj.utilcode.util.NetworkUtils;
import com.blankj.utilcode.util.PhoneUtils;
import com.selbevia.midunovel.base.okgo.OkGo;
import com.selbevia.midunovel.base.okgo.callback.StringCallback;
import com.selbevia.midunovel.base.okgo.model.Response;
import com.selbevia.midunovel.base.okgo.request.PostRequest;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONObject;

public class StatisticsReporter {
    private String tag = "MaidianUtil";
    private Map<String, String> params;
    private String url = "https://engine.example/api/v1/activity/sdkBuryPoint";
    private String appVersion = "2.5.0.0";
    private String id = "0";
    private int type = 1;

    public static StatisticsReporter create(int type) {
        return new StatisticsReporter(type);
    }

    private StatisticsReporter(int type) {
        this.type = type;
    }

    public StatisticsReporter addParam(String key, String value) {
        if (this.params == null) {
            this.params = new HashMap();
        }
        this.params.put(key, value);
        return this;
    }

    @SuppressLint("CheckResult")
    public void send(Context context) {
        if (this.params == null) {
            this.params = new HashMap();
        }
        try {
            JSONObject body = new JSONObject();
            JSONObject childBody = new JSONObject();
            if (this.params != null && this.params.size() != 0) {
                for (Map.Entry<String, String> entry : this.params.entrySet()) {
                    childBody.put(entry.getKey(), "" + entry.getValue());
                }
            }
            childBody.put("version", appVersion);
            childBody.put("device_id", AdUtils.getImei(context));
            childBody.put("device_type", "" + PhoneUtils.getPhoneType());
            childBody.put("connection_type", "" + NetworkUtils.getNetworkType());
            childBody.put("os_type", "Android");
            childBody.put("os_version", "" + Build.VERSION.RELEASE);
            childBody.put("brand_name", Build.MANUFACTURER);
            childBody.put("ua", AdUtils.getUserAgent());
            body.put("json", childBody);
            body.put("type", this.type);
            body.put("group", "1");

            PostRequest<String> request = OkGo.<String>post(url).upJson(body);
            request.execute(new StringCallback() {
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
