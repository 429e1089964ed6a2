/*
 * Implements every AdCallBack method as an empty body, so a subclass overrides only the events it
 * cares about and the rest are ignored.
 */
package com.selbevia.midunovel.nativead;

import com.selbevia.midunovel.nativead.bean.AdResponseBean;

/**
 * An AdCallBack to extend with only the callbacks a host wants; it also gets the loaded ad.
 */
public class DefaultAdCallBack implements AdCallBack {

    /**
     * The ad just loaded, after onReceiveAd().
     */
    public void onReceiveAd(AdResponseBean.DataBean data) {
    }

    @Override
    public void onReceiveAd() {
    }

    /**
     * Empty, so a failed load is silently ignored unless a subclass overrides this.
     */
    @Override
    public void onFailedToReceiveAd() {
    }

    @Override
    public void onActivityClose() {
    }

    @Override
    public void onActivityShow() {
    }

    @Override
    public void onRewardClose() {
    }

    @Override
    public void onRewardShow() {
    }

    @Override
    public void onPrizeClose() {
    }

    @Override
    public void onPrizeShow() {
    }
}
