/*
 * Entry point that keeps the host Application and passes setup and user consent on to FoxBaseSDK.
 * The three-argument init reads the app's manifest metadata, adds the key and secret to it,
 * refreshes the daily exposure record, and then hands that metadata to FoxBaseSDK.init. The
 * one-argument init skips all of these steps. getContext returns the stored Application, or falls
 * back to reflection if no init has run yet.
 */
package com.selbevia.midunovel.view;

import android.app.Application;
import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.support.annotation.NonNull;

import com.selbevia.midunovel.base.FoxBaseSDK;
import com.selbevia.midunovel.base.util.FoxBaseDateUtils;
import com.selbevia.midunovel.base.util.FoxBaseSPUtils;

import java.lang.reflect.Method;

public class FoxSDK {

    public static void init(Application application) {
        mApplication = application;
        FoxBaseSDK.init(application, "", 0, "");
    }

    /**
     * Set by both init overloads and read by getContext; it stays null until one of them runs.
     */
    private static Application mApplication;
    /**
     * Appkey
     * <p>
     * AppSecret
     */
    public static void init(Application application, @NonNull String appKey, @NonNull String appSecret) {
        mApplication = application;

        ApplicationInfo appInfo = null;
        // If the package lookup fails, appInfo stays null and FoxBaseSDK.init receives null as its
        // last argument.
        try {
            appInfo = application.getPackageManager().getApplicationInfo(application.getPackageName(),
                    PackageManager.GET_META_DATA);
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }

        // Any exception thrown while writing the keys is only printed, so initialization still
        // goes on.
        try {
            if (appInfo != null) {
                if (appInfo.metaData != null) {
                    // The keys go into the metadata bundle of this ApplicationInfo, which the call
                    // below hands to FoxBaseSDK.init, so this must run first. If the lookup failed or
                    // the app declares no metadata, nothing is written.
                    appInfo.metaData.putString("TUIA_APPKEY", appKey);
                    appInfo.metaData.putString("TUIA_APPSECRET", appSecret);
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

        initLocalRecord();

        FoxBaseSDK.init(application, "", 0, "", appInfo);
    }

    /**
     * 本地维护一套单例曝光逻辑
     */
    private static void initLocalRecord() {
        String nowDate = FoxBaseDateUtils.getNowDate(FoxBaseDateUtils.DatePattern.ONLY_DAY);
        // On the very first run nothing is stored yet, so the default equals nowDate and nothing
        // is written. That leaves the count unset until a later day.
        String oldDate = FoxBaseSPUtils.getInstance().getString("dobber_exposure_date",
                nowDate);
        // For example, if the stored date is the previous day, the date becomes today and the
        // count is reset to 1. A second call on the same day changes nothing.
        if (!nowDate.equals(oldDate)) {
            FoxBaseSPUtils.getInstance().setString("dobber_exposure_date", nowDate);
            FoxBaseSPUtils.getInstance().setInt("dobber_exposure_count", 1);
        }
    }

    public static Context getContext() {
        if (mApplication!=null){
            return mApplication;
        }else {
            // Reaches this path only when neither init has been called.
            return  getApplicationByReflect();
        }
    }

    /**
     * 用户授权完成后调用该方法，将授权状态传给引擎
     *
     * @param userEmpower 是否授权，true为用户同意授权
     */
    public static void userEmpower(boolean userEmpower) {
        FoxBaseSDK.userEmpower(userEmpower);
    }

    /**
     * 测试接口：主动抛出异常
     */
    public static void testCrash() {
        throw new IllegalStateException("this is a test");
    }

    /**
     * 调试开关
     * <p>
     * true:调试模式
     * <p>
     * false: 正式模式
     */
    public static boolean isDebug() {
        // The value is fixed and does not read BuildConfig.DEBUG.
        return false;
    }

    /**
     * 通过反射的方式获取Application
     */
    private static Application getApplicationByReflect() {
        try {
            // Calls the static currentActivityThread, then getApplication on the object it
            // returns; any failure along the way makes the method return null.
            Class clazz = Class.forName("android.app.ActivityThread");
            Method currentActivityThread = clazz.getMethod("currentActivityThread");
            Object activityThread = currentActivityThread.invoke(null);
            Method getApplication = clazz.getMethod("getApplication");
            return (Application) getApplication.invoke(activityThread);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return null;
    }


}
