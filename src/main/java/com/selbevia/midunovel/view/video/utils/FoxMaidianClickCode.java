/*
 * Holds event codes as string constants in two groups, splash-screen codes and novel keyword or
 * splash codes. Most codes up to CODE_190 start with a dot and two end with one, while the 0.100
 * group starts with 0. None equals "0", so if one is passed to FoxMaidianUtil.build(String, int),
 * postVideo sends it as the event field instead of skipping.
 */
package com.selbevia.midunovel.view.video.utils;

public class FoxMaidianClickCode {
    public static final String CODE_110 = ".1.1.";//开屏首次获取广告
    public static final String CODE_120 = ".1.2.0";//开屏广告获取成功
    public static final String CODE_130 = ".1.3.0";//开屏广告获取失败
    public static final String CODE_140 = ".1.4.0";//开屏广告曝光
    public static final String CODE_150 = ".1.5.";  //关屏内部跳转
    public static final String CODE_170 = ".1.7.0";//开屏广告点击
    public static final String CODE_180 = ".1.8.0";//开屏广告跳过，开屏广告结算页“继续阅读”、“领红包”
    public static final String CODE_190 = ".1.9.0";//获取到广告业务回调在画面销毁时
    /**
     * These two splash codes carry the leading 0 that the other splash codes lack.
     */
    public static final String CODE_1100 = "0.1.10.0";//开屏广告达到最大时长onADTick
    public static final String CODE_1110 = "0.1.11.0";//开屏倒计时结束

    public static final String CODE_010010 = "0.100.1.0";    //小说-关键词广告加载成功 (小说-闪屏广告开始请求)
    public static final String CODE_010020 = "0.100.2.0";    //小说-关键词广告加载失败 (小说-闪屏广告请求失败)
    public static final String CODE_010030 = "0.100.3.0";    //小说-关键词广告曝光 (小说-闪屏广告曝光)
    public static final String CODE_010031 = "0.100.3.1";    //小说-关键词广告预警 (小说-闪屏广告预警)
    public static final String CODE_010032 = "0.100.3.2";    //小说-闪屏广告下载完成
    public static final String CODE_010040 = "0.100.4.0";    //小说-关键词广告点击 (小说-闪屏广告点击)
    public static final String CODE_010050 = "0.100.5.0";    //小说-关键词广告跳过 (小说-闪屏广告跳过)
    public static final String CODE_010060 = "0.100.6.0";    //小说-关键词广告回弹跳转 (小说-闪屏广告回弹)
    public static final String CODE_010070 = "0.100.7.0";    //小说-关键词广告倒计时结束 (小说-闪屏广告倒计时结束)
    public static final String CODE_010080 = "0.100.8.0";    //小说-关键词广告销毁闪屏广告
}
