/*
 * Callbacks an ad view calls on the host over one ad's life, from load through exposure and click
 * to its landing page's close, messages and reward.
 */
package com.selbevia.midunovel.view;

/**
 * The host's callbacks of an ad view: loaded, failed, shown, clicked, closed, and what its landing
 * page reports back.
 */
public interface FoxListener {

    void onReceiveAd();

    void onFailedToReceiveAd();

    /** The ad's image failed to load. */
    void onLoadFailed();

    void onCloseClick();

    void onAdClick();

    void onAdExposure();

    /** The landing page closed, with the reward data it reported. */
    void onAdActivityClose(String data);

    /** A message of the landing page. */
    void onAdMessage(String message);

    /** The landing page's reward data. */
    void onAdReward(String data);
}
