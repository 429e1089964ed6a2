/*
 * The host places getView's view, which is declared non-null; FoxNewShView implements it by
 * returning itself.
 */
package com.selbevia.midunovel.view.holder;

import android.support.annotation.NonNull;
import android.view.View;

/**
 * A loaded splash ad, handed to the host by FoxNativeSplashHolder: its view to place.
 */
public interface FoxSplashAd {

    @NonNull
    View getView();
}
