/*
 * Installs a process-wide uncaught exception handler that builds a text crash report from device
 * and app details plus the formatted stack trace. Reports whose trace mentions this SDK's package
 * or the host package are cached. Every crash is then passed on to the handler that was in place
 * when the class loaded. Calling init with a context sends a heartbeat and then resends any cached
 * crash through a signed POST request. The cache is cleared once a crash upload returns a response
 * body. Report type "1" marks heartbeats and "2" marks crashes.
 */
package com.selbevia.midunovel.base.util.crash;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Build;

import com.selbevia.midunovel.base.FoxBaseSDK;
import com.selbevia.midunovel.base.okgo.OkGo;
import com.selbevia.midunovel.base.okgo.callback.StringCallback;
import com.selbevia.midunovel.base.okgo.model.Response;
import com.selbevia.midunovel.base.okgo.request.PostRequest;
import com.selbevia.midunovel.base.util.FoxBaseCommonUtils;
import com.selbevia.midunovel.base.util.StackTraceFormatter;
import com.selbevia.midunovel.base.util.cache.FoxBaseCacheUtils;

import java.text.Format;
import java.text.SimpleDateFormat;
import java.util.Date;

public final class FoxBaseCrashUtils {
    private static String mAppSecret = null;
    private static String mAppKey = null;
    private static String mPackageName;
    private static int mDataFrom;
    private static String mConfigData;
    private static String versionName;
    private static int versionCode;

    static {
        // Runs once at class load, so FoxBaseSDK's context must already be available; if the
        // package lookup fails, reports show versionName as null and versionCode as 0.
        PackageInfo packageInfo = null;
        try {
            packageInfo = FoxBaseSDK.getContext().getPackageManager().getPackageInfo(FoxBaseSDK.getContext().getPackageName(), 0);
            if (packageInfo != null) {
                versionName = packageInfo.versionName;
                versionCode = packageInfo.versionCode;
            }
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }
    }

    /**
     * Produces stamps such as 03-07_14-05-09 for March 7 at 14:05:09, with no year.
     */
    @SuppressLint("SimpleDateFormat") private static final Format FORMAT = new SimpleDateFormat("MM-dd_HH-mm-ss");
    /**
     * Captured when the class loads, before any init call installs the handler below, so it holds
     * the earlier handler; repeated init calls therefore never make the handler forward to itself.
     */
    private static final Thread.UncaughtExceptionHandler DEFAULT_UNCAUGHT_EXCEPTION_HANDLER = Thread.getDefaultUncaughtExceptionHandler();
    private static final Thread.UncaughtExceptionHandler UNCAUGHT_EXCEPTION_HANDLER = new Thread.UncaughtExceptionHandler() {
        @Override
        public void uncaughtException(Thread thread, Throwable throwable) {
            try {
                // With a null throwable there is no report to build; the crash goes to the earlier
                // handler, or the process is killed after a 2000 ms pause when there is none.
                if (throwable == null) {
                    if (DEFAULT_UNCAUGHT_EXCEPTION_HANDLER != null) {
                        DEFAULT_UNCAUGHT_EXCEPTION_HANDLER.uncaughtException(thread, null);
                    } else {
                        try {
                            Thread.sleep(2000);
                        } catch (Exception e) {
                            // Do nothing
                        }
                        android.os.Process.killProcess(android.os.Process.myPid());
                        System.exit(1);
                    }
                } else {
                    final String timestamp = FORMAT.format(new Date(System.currentTimeMillis()));

                    final String stacktrace = new StringBuilder()
                            .append("************* Log Head ****************\n")
                            .append("Time Of Crash      : " + timestamp + "\n")
                            .append("Device Manufacturer: " + Build.MANUFACTURER + "\n")
                            .append("Device Model       : " + Build.MODEL + "\n")
                            .append("Android Version    : " + Build.VERSION.RELEASE + "\n")
                            .append("Android SDK        : " + Build.VERSION.SDK_INT + "\n")
                            .append("App VersionName    : " + versionName + "\n")
                            .append("App VersionCode    : " + versionCode + "\n")
                            .append("SDK VersionCode    : " + "1.6.0.5" + "\n")
                            .append("************* Log Head ****************\n\n")
                            .toString() + StackTraceFormatter.formatStackTrace(throwable);

                    final String packageName = "com.selbevia.midunovel";
                    //判断是否为自己的崩溃
                    if (stacktrace.contains(packageName) || (!FoxBaseCommonUtils.isEmpty(mPackageName) && stacktrace.contains(mPackageName))) {
                        String crashData = FoxBaseCommonUtils.getCrashData(FoxBaseSDK.getContext(), mDataFrom, mConfigData, mAppKey, stacktrace, "2");
                        // The cache key embeds mAppKey, which reportCrashData loads from the
                        // manifest, so the key depends on whether a report has run earlier in this
                        // process.
                        FoxBaseCacheUtils.commitString("tuia_sdk_app_crash:" + mAppKey, crashData);
                    }
                    // The listener sees every non-null crash, whether or not it matched the
                    // package filter, and runs on the crashing thread.
                    if (sOnCrashListener != null) {
                        sOnCrashListener.onCrash(stacktrace, throwable);
                    }
                    // Forwarding lets the platform's normal crash handling still run after the
                    // report is built and cached.
                    if (DEFAULT_UNCAUGHT_EXCEPTION_HANDLER != null) {
                        DEFAULT_UNCAUGHT_EXCEPTION_HANDLER.uncaughtException(thread, throwable);
                    }
                }
            } catch (Exception e) {
                e.printStackTrace();
                // The earlier handler still gets the crash when building or caching the report
                // fails.
                if (throwable != null && DEFAULT_UNCAUGHT_EXCEPTION_HANDLER != null) {
                    DEFAULT_UNCAUGHT_EXCEPTION_HANDLER.uncaughtException(thread, throwable);
                }
            }
        }
    };

    public interface OnCrashListener {
        /**
         * crashReport is the header block followed by the formatted stack trace.
         */
        void onCrash(String crashReport, Throwable throwable);
    }

    private static OnCrashListener sOnCrashListener = null;

    @SuppressLint("MissingPermission")
    public static void init(final Context context, String packageName, int dataFrom, String configData) {
        mPackageName = packageName;
        mDataFrom = dataFrom;
        mConfigData = configData;

        try {
            // Installs the handler with no listener, replacing any listener set by an earlier init
            // call.
            init("");
            //上报心跳，再上报上次缓存的崩溃信息
            reportCrashData("", "1");
            String crashData = FoxBaseCacheUtils.readString("tuia_sdk_app_crash:" + mAppKey);
            if (!FoxBaseCommonUtils.isEmpty(crashData)) {
                // The cached string is sent as-is in the md field; it is removed only in the
                // success callback below.
                reportCrashData(crashData, "2");
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public static void init(final String crashDir) {
        init(crashDir, null);
    }

    @SuppressLint("MissingPermission")
    public static void init(final OnCrashListener onCrashListener) {
        init("", onCrashListener);
    }

    public static void init(final String crashDir, final OnCrashListener onCrashListener) {
        // A later call replaces the listener; the handler object itself is the same shared
        // instance each time.
        sOnCrashListener = onCrashListener;
        Thread.setDefaultUncaughtExceptionHandler(UNCAUGHT_EXCEPTION_HANDLER);
    }

    /**
     * 上报事件信息
     *
     * @param crashData  崩溃数据，为空时重新生成
     * @param reportType 1心跳 2崩溃
     */
    private static void reportCrashData(final String crashData, final String reportType) {
        try {
            if (FoxBaseSDK.getContext() == null) {
                return;
            }
            // Key and secret are read lazily from the manifest metadata; if the metadata is
            // absent, the exception is caught and the check below ends the report.
            if (FoxBaseCommonUtils.isEmpty(mAppKey) || FoxBaseCommonUtils.isEmpty(mAppSecret)) {
                try {
                    PackageManager packageManager = FoxBaseSDK.getContext().getPackageManager();
                    //查询该应用的ApplicationInfo
                    ApplicationInfo appInfo = packageManager.getApplicationInfo(FoxBaseSDK.getContext().getPackageName(), PackageManager.GET_META_DATA);
                    mAppKey = appInfo.metaData.getString("TUIA_APPKEY");
                    mAppSecret = appInfo.metaData.getString("TUIA_APPSECRET");
                } catch (Exception exception) {
                    exception.printStackTrace();
                }
            }
            if (FoxBaseCommonUtils.isEmpty(mAppKey) || FoxBaseCommonUtils.isEmpty(mAppSecret)) {
                return;
            }
            long timestamp = System.currentTimeMillis();
            String md = "";
            // An empty crashData means a fresh payload with an empty stack trace, which is how
            // heartbeats are built.
            if (FoxBaseCommonUtils.isEmpty(crashData)) {
                md = FoxBaseCommonUtils.getCrashData(FoxBaseSDK.getContext(), mDataFrom, mConfigData, mAppKey, "", reportType);
            } else {
                md = crashData;
            }
            // Math.random() is in [0,1), so the nonce falls in [100000, 999999]; for example 0.5
            // gives (4.5 + 1) * 100000 = 550000.
            int nonce = (int) ((Math.random() * 9 + 1) * 100000);
            StringBuffer signSource = new StringBuffer();
            // Fields are joined in alphabetical key order as appSecret=S&md=M&nonce=N&timestamp=T
            // before SHA-1 hashing.
            signSource.append("appSecret=").append(mAppSecret).append("&md=").append(md).append("&nonce=").append(nonce).append("&timestamp=").append(timestamp);
            String signature = FoxBaseCommonUtils.sha1(signSource.toString());
            PostRequest postRequest = OkGo.post("https://engine.ads.example/api/v1/activity/reportCrash");
            // The secret itself is never sent; only the signature derived from it travels with the
            // other parameters.
            postRequest.params("time", "" + timestamp)
                    .params("appKey", mAppKey)
                    .params("nonce", "" + nonce)
                    .params("signature", signature)
                    .params("md", md)
                    .execute(new StringCallback() {
                        @Override
                        public void onSuccess(Response<String> response) {
                            try {
                                if (response != null && response.body() != null) {
                                    // Only crash uploads clear the cached report, so a successful
                                    // heartbeat leaves a pending crash in place for the next init.
                                    if (!FoxBaseCommonUtils.isEmpty(reportType) && reportType.contains("2")) {
                                        FoxBaseCacheUtils.commitString("tuia_sdk_app_crash:" + mAppKey, "");
                                    }
                                }
                            } catch (Exception exception) {
                                exception.printStackTrace();
                            }
                        }

                        @Override
                        public void onError(Response<String> response) {
                            // Failures only run the base callback, so the cached crash stays and
                            // is retried on a later init.
                            super.onError(response);
                        }
                    });
        } catch (Exception exception) {
            exception.printStackTrace();
        }
    }
}
