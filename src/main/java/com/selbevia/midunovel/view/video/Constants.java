/*
 * Holds shared constants: response codes and texts, origin codes passed when opening FoxActivity,
 * JS jump modes, cache and path names, ad callback and observer keys, and configuration key names.
 */
package com.selbevia.midunovel.view.video;

public class Constants {

    /**
     * Codes and texts go in pairs, CODE_SUCCESS with DESC_SUCCESS and CODE_ERROR with DESC_ERROE;
     * the codes are strings, so their leading zeros survive comparison.
     */
    public static final String CODE_SUCCESS = "0000000";
    public static final String DESC_SUCCESS = "请求成功";
    public static final String CODE_ERROR = "9999999";
    public static final String DESC_ERROE = "请求错误";
    //从h5来

    public static final int BUNDLE_KEY_FROM_FORMJS = 1;
    //从wallview
    public static final int BUNDLE_KEY_FROM_FOXWALLVIEW = 1;
    /**
     * Origin codes tell FoxActivity where a launch came from; PopupActivityDialog.jump2Land passes
     * BUNDLE_KEY_FROM_FOXFLOATWEB.
     */
    public static final int BUNDLE_KEY_FROM_FOXTBSCREEN = 2;
    public static final int BUNDLE_KEY_FROM_FOXSHVIEW = 3;
    public static final int BUNDLE_KEY_FROM_FOXSTREAMERVIEW = 4;
    public static final int BUNDLE_KEY_FROM_FOXINFOSTREAMVIEW = 5;
    public static final int BUNDLE_KEY_FROM_VIDEO = 6;
    //FoxCustomerTemplateView
    public static final int BUNDLE_KEY_FROM_FOXCUSTOMERTM = 7;
    //FOXFLOATWEB
    public static final int BUNDLE_KEY_FROM_FOXFLOATWEB = 8;

    //跳转的方式，
    public static final int KEY_FROM_JS_SILENCE = 1;
    /**
     * Jump modes take the values 1, 3 and 4; no constant here uses 2.
     */
    public static final int KEY_FROM_JS_INSTALL = 3;
    public static final int KEY_FROM_JS_OPEN = 4;

    /**
     * 缓存名称
     */
    public static final String CACHE_NAME = "tm";
    /**
     * 下载
     */
    public static final String H5_DOWNLOAD = "/activity/redirect";

    /**
     * 广告显示
     */
    public static final String KEY_AD_CALLBACK_AD_SHOW = "KEY_AD_CALLBACK_AD_SHOW";
    /**
     * 广告点击
     */
    public static final String KEY_AD_CALLBACK_AD_CLICK = "KEY_AD_CALLBACK_AD_CLICK";
    /**
     * 广告播放完成
     */
    public static final String KEY_AD_CALLBACK_AD_PLAY_COMPLETION = "KEY_AD_CALLBACK_AD_PLAY_COMPLETION";
    /**
     * 广告奖励
     */
    public static final String KEY_AD_CALLBACK_AD_REWARD = "KEY_AD_CALLBACK_AD_REWARD";
    /**
     * 广告关闭
     */
    public static final String KEY_AD_CALLBACK_AD_CLOSED = "KEY_AD_CALLBACK_AD_CLOSED";

    public static final String KEY_MAGICVIDEOSDK = "magicVideoSDK";

    /**
     * Both scheme prefixes include the trailing colon.
     */
    public static final String KEY_URL_HTTP = "http:";
    public static final String KEY_URL_HTTPS = "https:";
    public static final String KEY_TUIA_SDK = "tuia_sdk";
    public static final String KEY_TUIA_SDK_CACHE = "tuia_sdk_cache";
    public static final String KEY_TUIA_SDK_APP_USAGE = "tuia_sdk_usage";
    public static final String KEY_TUIA_SDK_APP_SENSOR = "tuia_sdk_app_sensor";

    public static final String KEY_AD_REWARD = "key_ad_reward";
    public static final String KEY_AD_CLOSE = "key_ad_clos";
    /**
     * FoxFloatingWebHolderImpl.update tests keys with contains, so this key and
     * KEY_ACTIVITY_EXAMPLE match any observer key that includes their text.
     */
    public static final String KEY_AD_MESSAGE = "key_ad_message";
    //当前activity标记
    public static final String KEY_ACTIVITY_EXAMPLE = "key_activity_example";
    public static final String KEY_TUIA_APPKEY = "TUIA_APPKEY";
    public static final String KEY_TUIA_APPSECRET = "TUIA_APPSECRET";
    //KS广告配置
    public static final String KS_CONFIG_APP_ID = "YOUR_KS_APP_ID";
    public static final long KS_CONFIG_AD_ID = 0L;
}
