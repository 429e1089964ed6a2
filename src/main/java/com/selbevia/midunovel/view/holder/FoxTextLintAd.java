/*
 * Lets the host style a loaded text-link ad's icon, title and description. The units differ
 * between setters: icon size is in dp, both margins are in px and text sizes are in sp, so values
 * cannot move between them unchanged. getType tells whether there is an icon to style.
 */
package com.selbevia.midunovel.view.holder;

import android.support.annotation.NonNull;
import android.view.View;
import android.widget.ImageView;

/**
 * A loaded text-link ad, handed to the host by FoxTextLinkHolder: its view to place, and its look.
 */
public interface FoxTextLintAd {

    @NonNull
    View getView();

    /** 1 when the ad has an image, else 0. */
    int getType();

    /** In dp. */
    void setIconWidthAndHeight(float width, float height);

    /** In px. */
    void setIconMargin(int left, int top, int right, int bottom);

    /** In px. */
    void setTitleMargin(int left, int top, int right, int bottom);

    void setScaleType(ImageView.ScaleType scaleType);

    /** In sp. */
    void setTitleSize(float titleSize);

    /** A colour value. */
    void setTitleColor(int titleColor);

    /** In sp. */
    void setDescSize(float descSize);

    /** A colour value. */
    void setDescColor(int descColor);
}
