/*
 * Implemented by a popup; H5CallBackImpl calls it in place of an Ad's dialogs.
 */
package com.selbevia.midunovel.nativead;

/**
 * A popup that shows an activity page without an Ad: the page's bridge calls reach it through
 * H5CallBackImpl.
 */
public interface PopupActivityController {
    void popupShow();

    void popupClose();

    void jump2Land(String url);

    void openMyPrize(String url);
}
