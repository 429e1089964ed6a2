/*
 * The three states a popup can be in: open, closed, or in the middle of closing.
 */
package com.selbevia.midunovel.base.util.xpopup.enums;

public enum PopupStatus {
    Open, Close, Closing
}
