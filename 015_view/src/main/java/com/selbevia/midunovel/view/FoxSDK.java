/*
 * Keeps the Application given to init in a static field for getContext, and uses it to initialize
 * the OkGo HTTP client and Bugly crash reporting. getContext returns null until init has run, and
 * isDebug always returns false.
 */
package com.selbevia.midunovel.view;

import android.app.Application;
import android.content.Context;

import com.lzy.okgo.OkGo;
import com.tencent.bugly.crashreport.CrashReport;

public class FoxSDK {

    private static Application self;

    public static void init(Application application) {
        self = application;
        OkGo.getInstance().init(application);
        CrashReport.initCrashReport(application, "YOUR_BUGLY_APP_ID", false);
        CrashReport.setAppVersion(application, "2.5.0.0");
    }

    public static Context getContext() {
        return self;
    }

    public static boolean isDebug() {
        return false;
    }
}
