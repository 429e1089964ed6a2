/*
 * Defaults are every option on and no callback. The Boolean fields are unboxed when read, so a
 * null value makes BasePopupView throw.
 */
package com.selbevia.midunovel.base.util.xpopup.core;

import com.selbevia.midunovel.base.util.xpopup.interfaces.XPopupCallback;

/**
 * A popup's options, set by XPopup.Builder.
 */
public class PopupInfo {
    public Boolean dismissOnBackPressed = true;
    public Boolean dismissOnTouchOutside = true;
    public Boolean hasShadowBg = true;
    public boolean isRequestFocus = true;
    public XPopupCallback xPopupCallback;
}
