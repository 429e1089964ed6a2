/*
 * Holds shared compile-time constants for the video ad module: result code and description pairs,
 * integer ids for where a request came from, JS trigger types, cache and path names, and string
 * keys for ad callbacks, URL schemes and ad SDK settings. Every member is a public static final
 * field, and the class has no methods or instance state.
 */
package com.selbevia.midunovel.view.video;

public class Constants {

    /**
     * Each code is a seven-digit string and is paired with the description constant on the line
     * after it.
     */
    public static final String CODE_SUCCESS = "0000000";
    public static final String DESC_SUCCESS = "请求成功";
    public static final String CODE_ERROR = "9999999";
    public static final String DESC_ERROE = "请求错误";

    /**
     * Integer ids for the origin of a request, running from 1 up to 7.
     */
    public static final int BUNDLE_KEY_FROM_FORMJS = 1;
    public static final int BUNDLE_KEY_FROM_FOXWALLVIEW = 1;
    public static final int BUNDLE_KEY_FROM_FOXTBSCREEN = 2;
    public static final int BUNDLE_KEY_FROM_FOXSHVIEW = 3;
    public static final int BUNDLE_KEY_FROM_FOXSTREAMERVIEW = 4;
    public static final int BUNDLE_KEY_FROM_FOXINFOSTREAMVIEW = 5;
    public static final int BUNDLE_KEY_FROM_VIDEO = 6;
    public static final int BUNDLE_KEY_FROM_FOXCUSTOMERTM = 7;

    ////////////////////触发JS类型////////////////////
    public static final int KEY_FROM_JS_SILENCE = 1;   //静默下载
    /**
     * The JS trigger types are not contiguous, and 2 is not assigned among them.
     */
    public static final int KEY_FROM_JS_INSTALL = 3;   //进度条安装
    public static final int KEY_FROM_JS_OPEN = 4;   //打开

    public static final String CACHE_NAME = "tm";
    public static final String H5_DOWNLOAD = "/activity/redirect";

    /**
     * The value of each callback key is the same as its constant name.
     */
    public static final String KEY_AD_CALLBACK_AD_SHOW = "KEY_AD_CALLBACK_AD_SHOW";
    public static final String KEY_AD_CALLBACK_AD_CLICK = "KEY_AD_CALLBACK_AD_CLICK";
    public static final String KEY_AD_CALLBACK_AD_PLAY_COMPLETION = "KEY_AD_CALLBACK_AD_PLAY_COMPLETION";
    public static final String KEY_AD_CALLBACK_AD_REWARD = "KEY_AD_CALLBACK_AD_REWARD";
    public static final String KEY_AD_CALLBACK_AD_CLOSED = "KEY_AD_CALLBACK_AD_CLOSED";
    public static final String KEY_MAGICVIDEOSDK = "magicVideoSDK";

    ///////////////////////URL/////////////////////////
    public static final String KEY_URL_HTTP = "http:";
    /**
     * Both scheme prefixes end at the colon and have no slashes.
     */
    public static final String KEY_URL_HTTPS = "https:";

    ///////////////////////广告/////////////////////////
    public static final String KEY_TUIA_SDK = "tuia_sdk";
    /**
     * The stored-value keys share the tuia_sdk prefix; the usage key's value leaves out the word
     * app that is in its constant name.
     */
    public static final String KEY_TUIA_SDK_CACHE = "tuia_sdk_cache";
    public static final String KEY_TUIA_SDK_APP_USAGE = "tuia_sdk_usage";      //应用使用情况
    public static final String KEY_TUIA_SDK_APP_SENSOR = "tuia_sdk_app_sensor";      //传感器数据
    public static final String KEY_AD_REWARD = "key_ad_reward";      //广告奖励
    public static final String KEY_AD_CLOSE = "key_ad_clos";      //广告关闭
    public static final String KEY_AD_MESSAGE = "key_ad_message";      //广告消息
    public static final String KEY_ACTIVITY_EXAMPLE = "key_activity_example";
    /**
     * These two keys are upper-case and their values match their names, unlike the lower-case keys
     * above.
     */
    public static final String KEY_TUIA_APPKEY = "TUIA_APPKEY";
    public static final String KEY_TUIA_APPSECRET = "TUIA_APPSECRET";

}
