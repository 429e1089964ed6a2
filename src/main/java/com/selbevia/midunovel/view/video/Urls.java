/*
 * Fixed HTTPS endpoints for the video SDK engine and its log, the ad serving endpoint, bury-point
 * logging and ad info lookup.
 */
package com.selbevia.midunovel.view.video;

public class Urls {

    // sdk引擎地址
    public static final String VIDEO_SDKENGINEURL = "https://api.video-service.example/video/sdkEngineUrl";
    public static final String VIDEO_LOG = "https://api.video-service.example/log/inner";

    public static final String BASE_SDK_SERVICE    = "https://engine.ad-service.example/index/serving";
    public static final String BASE_SDK_ENGINE_LOG = "https://engine.ad-service.example/api/v1/activity/sdkBuryPoint";
    /**
     * Ends with "orderId=", so the order id is appended directly.
     */
    public static final String BASE_SDK_URL_GG_INFO = "https://activity.ad-service.example/advert/sdk/getSdkMsg?orderId=";

}
