/*
 * Collects device data and posts it, signed, to the collection endpoint, either once or repeatedly
 * through a main-thread Handler. mCycle reports and then schedules itself again after the upload
 * interval, so the loop runs until the interval becomes 0 or its callbacks are removed. The
 * setters only change fields that report reads on each run, so they take effect on the next
 * report. The static post signs and sends any payload and is shared with FoxTimeRecordTask.
 */
package com.selbevia.midunovel.base.util;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import com.selbevia.midunovel.base.BuildConfig;
import com.selbevia.midunovel.base.FoxBaseSDK;
import com.selbevia.midunovel.base.okgo.OkGo;
import com.selbevia.midunovel.base.okgo.callback.StringCallback;
import com.selbevia.midunovel.base.okgo.model.Response;

import org.json.JSONObject;
/**
 * Collects the device's data and reports it, once or every upload interval, as the common config
 * asks; fields the config shields are left out, and nothing is collected before the user has
 * empowered the SDK (FoxBaseSDK.userEmpower).
 */
public class FoxCycleReportTask {
    private final Context mContext;
    private final String mAppKey;
    private final String mAppSecret;
    private int mDataFrom;
    private String mConfigData;
    private String mUnCollect;
    private int mUploadInterval;
    /**
     * The main looper runs every scheduled report, so each scheduled collection happens on the
     * main thread.
     */
    private final Handler mHandler = new Handler(Looper.getMainLooper());
    private final Runnable mCycle = new Runnable() {
        @Override
        public void run() {
            report();
            if (mUploadInterval > 0) {
                // 1000L makes the product a long; an interval of 3600 s gives 3,600,000 ms.
                mHandler.postDelayed(this, mUploadInterval * 1000L);
            }
        }
    };

    /**
     * @param appKey         null to use the SDK's key
     * @param appSecret      null to use the SDK's secret
     * @param unCollect      comma-separated fields not to collect
     * @param uploadInterval seconds between reports, 0 for none
     */
    public FoxCycleReportTask(Context context, String appKey, String appSecret, int dataFrom, String configData, String unCollect, int uploadInterval) {
        mContext = context;
        mAppKey = appKey;
        mAppSecret = appSecret;
        mDataFrom = dataFrom;
        mConfigData = configData;
        mUnCollect = unCollect;
        mUploadInterval = uploadInterval;
    }

    public void setUploadInterval(int seconds) {
        // Setting 0 lets a run that is already scheduled fire once and then ends the loop, because
        // mCycle reposts only while the interval is positive.
        mUploadInterval = seconds;
    }

    public void setmConfigData(String configData) {
        mConfigData = configData;
    }

    public void setmDataFrom(int dataFrom) {
        mDataFrom = dataFrom;
    }

    public void setmUnCollect(String unCollect) {
        mUnCollect = unCollect;
    }

    /**
     * Reports once, now.
     */
    public void startCycleReportTask() {
        // Leaves the schedule alone, so a loop that is already running keeps going.
        report();
    }

    /**
     * Reports every upload interval, the first time now or after one interval.
     */
    public void startCycleReportTask(boolean reportNow) {
        // Removing any pending run first keeps repeated calls from running two loops side by side.
        mHandler.removeCallbacks(mCycle);
        if (reportNow) {
            // Reports on the caller's thread, then schedules the next run if the interval is
            // positive.
            mCycle.run();
        } else if (mUploadInterval > 0) {
            mHandler.postDelayed(mCycle, mUploadInterval * 1000L);
        }
    }

    private void report() {
        try {
            // Checked on every run, so a loop started before empowerment reports nothing until the
            // user grants it, and then reports normally.
            if (!FoxBaseSDK.isUserEmpower()) {
                return;
            }
            JSONObject json = FoxBaseCommonUtils.deviceJson(mContext);
            json.put("dataFrom", mDataFrom);
            json.put("configData", mConfigData + "");
            // Fields are removed after dataFrom and configData are added, so those two can be
            // shielded as well; "a, b" removes the keys "a" and "b".
            if (!FoxBaseCommonUtils.isEmpty(mUnCollect)) {
                for (String field : mUnCollect.split(",")) {
                    json.remove(field.trim());
                }
            }
            post(BuildConfig.HOST + "/sdk/put/collectUserInfo", mAppKey, mAppSecret, FoxBaseCommonUtils.encode(json));
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Posts a payload signed as every SDK report is: sha1 of appSecret, md, nonce and timestamp.
     */
    static void post(String url, String appKey, String appSecret, String md) {
        String key = appKey != null ? appKey : FoxBaseCommonUtils.getAppKey();
        String secret = appSecret != null ? appSecret : FoxBaseCommonUtils.getAppSecret();
        // Without a key or a secret, nothing is sent.
        if (FoxBaseCommonUtils.isEmpty(key) || FoxBaseCommonUtils.isEmpty(secret)) {
            return;
        }
        long timestamp = System.currentTimeMillis();
        // Math.random() * 9 + 1 lies in [1, 10), so the nonce is a six-digit number from 100000 to
        // 999999.
        int nonce = (int) ((Math.random() * 9 + 1) * 100000);
        // The keys are joined in alphabetical order, and the secret goes only into the hash, never
        // into the request; any change to this text changes the signature.
        String signature = FoxBaseCommonUtils.sha1("appSecret=" + secret + "&md=" + md + "&nonce=" + nonce + "&timestamp=" + timestamp);
        OkGo.post(url)
                .params("appKey", key)
                .params("timestamp", timestamp)
                .params("nonce", nonce)
                .params("signature", signature)
                .params("md", md)
                .execute(new StringCallback() {
                    @Override
                    public void onSuccess(Response<String> response) {
                    }
                });
    }
}
