/*
 * Callbacks that give the host an ad's JSON or the load failure, then its landing page's close
 * data and messages.
 */
package com.selbevia.midunovel.view;

/**
 * The host's callbacks of an ad it renders itself: the ad's data as JSON, or the failure, and what
 * its landing page reports back.
 */
public interface FoxNsTmListener {

    void onReceiveAd(String json);

    void onFailedToReceiveAd();

    void onAdActivityClose(String data);

    void onAdMessage(String message);
}
