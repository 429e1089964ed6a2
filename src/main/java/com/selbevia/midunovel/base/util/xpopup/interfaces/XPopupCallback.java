/*
 * Told by BasePopupView after the popup is attached and its onShow has run, and after removal and
 * onDismiss.
 */
package com.selbevia.midunovel.base.util.xpopup.interfaces;

public interface XPopupCallback {
    void onShow();

    void onDismiss();
}
