/*
 * Callbacks that a splash view such as FoxNewShView calls on the host. That view checks for a null
 * listener before each call.
 */
package com.selbevia.midunovel.view;

/**
 * The host's callbacks of a splash ad: failed, shown, clicked, skipped, timed out, and the close
 * of its landing page.
 */
public interface FoxBaseAdListener {

    void onFailedToReceiveAd();

    /** The ad's image failed to load. */
    void onLoadFailed();

    void onAdExposure();

    void onAdClick();

    /** The user skipped the ad. */
    void onCloseClick();

    /** The ad's time is up. */
    void onTimeOut();

    /** The landing page closed, with the reward data it reported. */
    void onAdActivityClose(String data);
}
