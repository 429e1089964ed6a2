/*
 * Installs a process-wide uncaught-exception handler that builds a text crash log (time, device,
 * Android and app version header, then the formatted cause chain) and saves and uploads it when it
 * mentions the app package or a configured filter. After that it calls an optional callback and
 * hands the throwable to the handler that was the default when this class was initialized. init
 * stores the filter and product id, installs the handler and sends a type "1" report. reportCrash
 * reads the key and secret from application meta-data, signs the payload with SHA-1 and posts it
 * as a form.
 */
package com.selbevia.midunovel.base.util;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Build;

import com.selbevia.midunovel.base.FoxBaseSDK;
import com.selbevia.midunovel.base.util.cache.FoxBaseCacheUtils;

import java.io.IOException;
import java.text.Format;
import java.text.SimpleDateFormat;
import java.util.Date;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.FormBody;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

/**
 * 自定义异常捕获器，捕获未处理的异常
 *
 */

public final class CrashHandler {
    /**
     * Filled from the package info in the static block; if the lookup fails they stay null and 0,
     * and the log header prints those values.
     */
    private static String appVersionName;//应用版本名
    private static int appVersionCode;//应用版本号
    /**
     * Captured once during class initialization, before installHandler can replace the default, so
     * it never refers to crashHandler itself, even when installHandler runs several times.
     */
    private static final Thread.UncaughtExceptionHandler defaultHandler;//系统默认的UncaughtException处理类
    private static final Thread.UncaughtExceptionHandler crashHandler;
    @SuppressLint("SimpleDateFormat")
    private static final Format dateFormat = new SimpleDateFormat(
            "MM-dd_HH-mm-ss");
    /**
     * Read from application meta-data by reportCrash and kept once found; while either is empty,
     * no report is sent.
     */
    private static String appSecret = null;
    private static String appKey = null;
    private static int appType;
    /**
     * Set by init; a crash log containing this substring is reported even without the package
     * name, and an empty filter adds no match.
     */
    private static String crashFilter;

    static {
        // FoxBaseSDK must already hold a context when this class is first used, because this block
        // calls getPackageManager on it directly.
        try {
            PackageInfo packageInfo = FoxBaseSDK.getContext().getPackageManager().getPackageInfo(FoxBaseSDK.getContext().getPackageName(), 0);
            if (packageInfo != null) {
                appVersionName = packageInfo.versionName;
                appVersionCode = packageInfo.versionCode;
            }
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }
        defaultHandler = Thread.getDefaultUncaughtExceptionHandler();
        //自定义的异常捕获器
        crashHandler = new Thread.UncaughtExceptionHandler() {
            @Override
            public void uncaughtException(final Thread thread,
                                          final Throwable throwable) {
                // With no throwable, no log is built: the earlier handler receives null, or, if
                // there is none, the thread waits two seconds and the process is killed and exits
                // with status 1.
                if (throwable == null) {
                    if (defaultHandler != null) {
                        defaultHandler.uncaughtException(thread, null);
                    } else {
                        try {Thread.sleep(2000);} catch (Exception ignored) {}
                        android.os.Process.killProcess(android.os.Process.myPid());
                        System.exit(1);
                    }
                    return;
                }
                String time = dateFormat.format(new Date(System.currentTimeMillis()));
                StringBuilder crash = new StringBuilder();
                crash.append("************* Log Head ****************\n");
                crash.append("Time Of Crash      : " + time + "\n");
                crash.append("Device Manufacturer: " + Build.MANUFACTURER + "\n");
                crash.append("Device Model       : " + Build.MODEL + "\n");
                crash.append("Android Version    : " + Build.VERSION.RELEASE + "\n");
                crash.append("Android SDK        : " + Build.VERSION.SDK_INT + "\n");
                crash.append("App VersionName    : " + appVersionName + "\n");
                crash.append("App VersionCode    : " + appVersionCode + "\n");
                crash.append("************* Log Head ****************\n\n");
                crash.append(StackTraceFormatter.formatStackTrace(throwable));
                String crashInfo = crash.toString();

                // Only logs naming the package or the filter are cached and uploaded; every other
                // crash still reaches the callback and the earlier handler below.
                if (crashInfo.contains("com.selbevia.midunovel") || (!FoxBaseCommonUtils.isEmpty(crashFilter) && crashInfo.contains(crashFilter))) {
                    FoxBaseCacheUtils.commitString("tuia_sdk_app_crash", crashInfo);
                    if (FoxBaseSDK.getContext() != null) {
                        // The upload runs on its own thread because this handler runs on the
                        // crashing thread, which waits for it before the default handler runs.
                        Thread upload = new Thread() {
                            @Override
                            public void run() {
                                reportCrash(crashInfo, "2");
                            }
                        };
                        upload.start();
                        // The crashing thread blocks until reportCrash returns; an interrupt only
                        // ends the wait early.
                        try {upload.join();} catch (InterruptedException ignored) {}
                    }
                }
                if (crashListener != null) {
                    crashListener.onCrash(crashInfo, throwable);
                }
                // When no earlier handler existed, the method returns here and this code does not
                // end the process.
                if (defaultHandler != null) {
                    defaultHandler.uncaughtException(thread, throwable);
                }
            }
        };
    }

    @SuppressLint("MissingPermission")
    public static void init(Context context, String filter, int productId) {
        crashFilter = filter;
        appType = productId;
        setUp("");
        reportCrash("", "1");
    }

    public interface CrashCallback {
        void onCrash(String data, Throwable ex);
    }

    public static void setUp(String extras) {
        installHandler(extras, null);
    }

    /**
     * Written by installHandler on the caller's thread and read on the crashing thread; only the
     * last listener passed is kept.
     */
    private static CrashCallback crashListener;

    /**
     * 设置回调并安装自定义异常捕获器
     */
    public static void installHandler(String extras, CrashCallback listener) {
        crashListener = listener;
        Thread.setDefaultUncaughtExceptionHandler(crashHandler);
    }

    /**
     * type is "1" from init and "2" from the crash handler; every exception is caught and printed,
     * so a failed upload never throws back into the handler.
     */
    private static void reportCrash(String content, String type) {
        try {
            if (FoxBaseSDK.getContext() == null) {
                return;
            }
            // Meta-data is read only while a value is missing; if there is no meta-data bundle,
            // the call throws here and is caught, which leaves both values empty and ends the
            // report below.
            if (FoxBaseCommonUtils.isEmpty(appKey) || FoxBaseCommonUtils.isEmpty(appSecret)) {
                try {
                    ApplicationInfo appInfo = FoxBaseSDK.getContext().getPackageManager().getApplicationInfo(FoxBaseSDK.getContext().getPackageName(), PackageManager.GET_META_DATA);
                    appKey = appInfo.metaData.getString("TUIA_APPKEY");
                    appSecret = appInfo.metaData.getString("TUIA_APPSECRET");
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
            if (FoxBaseCommonUtils.isEmpty(appKey) || FoxBaseCommonUtils.isEmpty(appSecret)) {
                return;
            }

            long timestamp = System.currentTimeMillis();

            String crashData = FoxBaseCommonUtils.getCrashData(FoxBaseSDK.getContext(), appType, appKey, content, type);
            // Math.random() is in [0,1), so times 9 plus 1 is in [1,10), and times 100000
            // truncates to a six-digit value from 100000 to 999999; for 0.5 this is 5.5 × 100000 =
            // 550000.
            int nonce = (int)((Math.random() * 9 + 1) * 100000);
            // The signed text lists appSecret, md, nonce and timestamp in that order; the secret
            // goes only into the hash and not into the form, and the form field time carries the
            // same timestamp.
            String sign = FoxBaseCommonUtils.sha1("appSecret=" + appSecret + "&md=" + crashData + "&nonce=" + nonce + "&timestamp=" + timestamp);

            OkHttpClient okHttpClient = new OkHttpClient.Builder()
                    .build();
            FormBody formBody = new FormBody.Builder()
                    .add("time", "" + timestamp)
                    .add("appKey", appKey)
                    .add("nonce", "" + nonce)
                    .add("signature", sign)
                    .add("md", crashData)
                    .build();
            Request request = new Request.Builder()
                    .url("https://engine.crash-report.example/api/v1/activity/reportCrash")
                    .post(formBody)
                    .build();
            Call call = okHttpClient.newCall(request);
            // The response and any failure are ignored. A crash report ("2") is sent at once, on
            // the crash handler's upload thread, so that it is out before the process ends.
            if ("2".equals(type)) {
                // execute blocks until the response arrives; close then releases it.
                call.execute().close();
                return;
            }
            // A type "1" report goes out on OkHttp's own threads, and both outcomes are ignored.
            call.enqueue(new Callback() {
                @Override
                public void onFailure(Call call, IOException e) {}

                @Override
                public void onResponse(Call call, Response response) throws IOException {}
            });
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
}
