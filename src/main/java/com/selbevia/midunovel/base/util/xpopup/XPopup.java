/*
 * Configures popups with a builder: each option is written into one PopupInfo, and asCustom hands
 * that PopupInfo to a BasePopupView, which the caller then shows. Options that are never set keep
 * PopupInfo's own defaults.
 */
package com.selbevia.midunovel.base.util.xpopup;

import android.content.Context;

import com.selbevia.midunovel.base.util.xpopup.core.BasePopupView;
import com.selbevia.midunovel.base.util.xpopup.core.PopupInfo;
import com.selbevia.midunovel.base.util.xpopup.interfaces.XPopupCallback;

/**
 * The SDK's popup kit: a popup is a view laid over its Activity's window.
 */
public class XPopup {

    public static class Builder {
        /**
         * Each Builder has one PopupInfo, so two popups made by the same Builder share it, and an
         * option set after the first asCustom changes both.
         */
        private final PopupInfo popupInfo = new PopupInfo();

        /**
         * The popup shows over the Activity its view was created with.
         */
        public Builder(Context context) {
        }

        /**
         * The Boolean options accept null, which is stored as is rather than read as false.
         */
        public Builder dismissOnBackPressed(Boolean dismissOnBackPressed) {
            popupInfo.dismissOnBackPressed = dismissOnBackPressed;
            return this;
        }

        public Builder dismissOnTouchOutside(Boolean dismissOnTouchOutside) {
            popupInfo.dismissOnTouchOutside = dismissOnTouchOutside;
            return this;
        }

        public Builder hasShadowBg(Boolean hasShadowBg) {
            popupInfo.hasShadowBg = hasShadowBg;
            return this;
        }

        public Builder isRequestFocus(boolean isRequestFocus) {
            popupInfo.isRequestFocus = isRequestFocus;
            return this;
        }

        public Builder setPopupCallback(XPopupCallback xPopupCallback) {
            popupInfo.xPopupCallback = xPopupCallback;
            return this;
        }

        /**
         * The kit builds full-screen popups only: they are not dragged, have no items whose choice
         * dismisses them and hold no input field to follow the keyboard, so the next four options
         * are taken and have nothing to act on.
         */
        public Builder autoDismiss(Boolean autoDismiss) {
            return this;
        }

        public Builder enableDrag(boolean enableDrag) {
            return this;
        }

        public Builder autoOpenSoftInput(Boolean autoOpenSoftInput) {
            return this;
        }

        public Builder moveUpToKeyboard(Boolean moveUpToKeyboard) {
            return this;
        }

        /**
         * Gives the popup these options and returns it, ready for show().
         */
        public BasePopupView asCustom(BasePopupView popupView) {
            // The popup keeps a reference to this PopupInfo, not a copy, so later calls on the
            // Builder still reach it.
            popupView.popupInfo = popupInfo;
            return popupView;
        }
    }
}
