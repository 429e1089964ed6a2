/*
 * The host adds getView's view and calls destroy when it is done with the ad.
 */
package com.selbevia.midunovel.view.feed;

import android.view.View;

/**
 * A loaded template feed ad, handed to the host by FoxTempletInfoFeedHolder: its view to place.
 */
public interface IFoxTempletInfoFeedAd {

    View getView();

    void destroy();
}
