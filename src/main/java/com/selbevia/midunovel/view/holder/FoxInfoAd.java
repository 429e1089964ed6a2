/*
 * The host only needs the view, which getView declares is never null.
 */
package com.selbevia.midunovel.view.holder;

import android.support.annotation.NonNull;
import android.view.View;

/**
 * A loaded info-stream ad, handed to the host by FoxNativeInfoHolder: its view to place.
 */
public interface FoxInfoAd {

    @NonNull
    View getView();
}
