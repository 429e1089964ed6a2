package com.selbevia.midunovel.view.holder;

import android.app.Activity;

import com.selbevia.midunovel.view.bean.MessageData;

/**
 * @Description 悬浮升级广告的提供者
 */
public interface FoxFloatingWebHolder {

    /**
     * 设置 加签的参数
     *
     * @param appKey    appKey
     * @param appSecret appSecret
     */
    void setConfigInfo(String appKey, String appSecret);

    /**
     * 设置宿主Activity
     *
     * @param activity 相关Activity
     */
    void setFloatingHost(Activity activity);

    /**
     * 加载悬浮升级广告
     *
     * @param adSlotId   广告位
     * @param position   位置
     * @param top        上边距，单位DP
     * @param left       左边距，单位DP
     * @param right      右边距，单位DP
     * @param bottom     下边距，单位DP
     * @param adListener 回调
     */
    void loadFloatingWebAd(int adSlotId, String position, String left, String top, String right, String bottom, FloatingWebAdLoadListener adListener);

    /**
     * 释放资源
     */
    void destroy();

    /**
     * Web Ad load interface
     */
    interface FloatingWebAdLoadListener {
        /**
         * 加载成功
         */
        void onLoadSuccess();

        /**
         * 加载失败
         *
         * @param code 错误码
         * @param msg  错误信息
         */
        void onLoadFailed(int code, String msg);

        /**
         * 广告消息回调
         *
         * @param messageData 消息体
         */
        void onAdMessage(MessageData messageData);
    }
}
