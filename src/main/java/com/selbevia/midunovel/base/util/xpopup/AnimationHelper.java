/*
 * Gives the popup kit one fixed animation length of 360 ms.
 */
package com.selbevia.midunovel.base.util.xpopup;

/**
 * The popup kit's animation timing.
 */
public class AnimationHelper {
    private static final int DURATION = 360;

    /**
     * How long a popup's opening or closing movement takes, in ms.
     */
    public static int getDuration() {
        return DURATION;
    }
}
