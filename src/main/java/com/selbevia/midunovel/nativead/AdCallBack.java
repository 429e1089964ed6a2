/*
 * Callback contract for ad events: the ad loading or failing to load, the ad page being shown or
 * closed, and the reward-amount and my-red-packet popups being shown or closed.
 */
package com.selbevia.midunovel.nativead;

public interface AdCallBack {

    /**
     * 广告加载成功
     */
    void onReceiveAd();

    /**
     * 广告加载失败
     */
    void onFailedToReceiveAd();

    /**
     *  用户点击关闭按钮时必须回调
     */
    void onActivityClose();

    /**
     * 广告展示
     */
    void onActivityShow();

    /**
     * 奖励金额弹窗关闭回调
     */
    void onRewardClose();

    /**
     * 奖励金额弹窗展示回调
     */
    void onRewardShow();

    /**
     * 我的红包弹窗关闭回调
     */
    void onPrizeClose();

    /**
     * 我的红包弹窗展示回调
     */
    void onPrizeShow();
}
