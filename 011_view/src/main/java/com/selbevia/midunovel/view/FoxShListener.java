package com.selbevia.midunovel.view;

/**
 * The host's callbacks of the splash ad (FoxShView).
 */
public interface FoxShListener {

    void onReceiveAd();

    void onFailedToReceiveAd();

    /** The ad's image failed to load; the splash goes on to the next Activity. */
    void onLoadFailed();

    /** The skip button was tapped. */
    void onCloseClick();

    void onAdClick();

    void onAdExposure();

    /** The countdown ran out. */
    void onTimeOut();

    /** The landing page the ad opened closed, with the reward data it reported. */
    void onAdActivityClose(String data);
}
