/*
 * Counts started Activities through the Application's lifecycle callbacks to tell when the app
 * enters and leaves the foreground. The first start records the foreground time. The stop that
 * brings the count back to 0 posts the elapsed milliseconds, with the device data, through
 * FoxCycleReportTask.post. Nothing is recorded until startRecordTask is called.
 */
package com.selbevia.midunovel.base.util;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.os.Bundle;
import android.os.SystemClock;

import com.selbevia.midunovel.base.BuildConfig;
import com.selbevia.midunovel.base.FoxBaseSDK;

import org.json.JSONObject;

/**
 * Records how long the host app is used: each time it goes to the background, the time since it
 * came to the foreground is reported (with the user's empowerment, as all collection).
 */
public class FoxTimeRecordTask implements Application.ActivityLifecycleCallbacks {
    private final Context mContext;
    private final String mAppKey;
    private final String mAppSecret;
    /**
     * The number of Activities started and not yet stopped; a value above 0 means the app is in
     * the foreground.
     */
    private int mStarted;
    private long mForegroundSince;

    /**
     * @param appKey    null to use the SDK's key
     * @param appSecret null to use the SDK's secret
     */
    public FoxTimeRecordTask(Context context, String appKey, String appSecret) {
        mContext = context;
        mAppKey = appKey;
        mAppSecret = appSecret;
    }

    public void startRecordTask() {
        ((Application) mContext.getApplicationContext()).registerActivityLifecycleCallbacks(this);
    }

    @Override
    public void onActivityStarted(Activity activity) {
        if (mStarted++ == 0) {
            // elapsedRealtime is monotonic, so a change to the wall clock does not skew the
            // measured duration.
            mForegroundSince = SystemClock.elapsedRealtime();
        }
    }

    @Override
    public void onActivityStopped(Activity activity) {
        // If A starts (1), B starts (2), A stops (1, no report) and B stops (0), a report is sent.
        // A stop while the count is 0, such as for an Activity started before registering, is
        // ignored. The count is lowered before empowerment is checked, so it stays balanced either
        // way.
        if (mStarted == 0 || --mStarted > 0 || !FoxBaseSDK.isUserEmpower()) {
            return;
        }
        try {
            JSONObject json = FoxBaseCommonUtils.deviceJson(mContext);
            json.put("useTime", SystemClock.elapsedRealtime() - mForegroundSince);
            FoxCycleReportTask.post(BuildConfig.HOST + "/sdk/put/appUseTime", mAppKey, mAppSecret, FoxBaseCommonUtils.encode(json));
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    public void onActivityCreated(Activity activity, Bundle savedInstanceState) {
    }

    @Override
    public void onActivityResumed(Activity activity) {
    }

    @Override
    public void onActivityPaused(Activity activity) {
    }

    @Override
    public void onActivitySaveInstanceState(Activity activity, Bundle outState) {
    }

    @Override
    public void onActivityDestroyed(Activity activity) {
    }
}
