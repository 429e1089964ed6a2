/*
 * Maps an opening fraction to the shadow colour by interpolating each ARGB channel from fully
 * transparent to SHADOW_COLOR; at 0.5 the alpha is about half of the shadow's.
 */
package com.selbevia.midunovel.base.util.xpopup.animator;

import android.animation.ArgbEvaluator;
import android.graphics.Color;

/**
 * The shadow behind a popup as it opens: transparent when closed (0), the shadow colour when open (1).
 */
public class ColorEvaluator {
    private static final int SHADOW_COLOR = 0x7F000000;
    private final ArgbEvaluator argbEvaluator = new ArgbEvaluator();

    public int evaluate(float fraction) {
        return (Integer) argbEvaluator.evaluate(fraction, Color.TRANSPARENT, SHADOW_COLOR);
    }
}
