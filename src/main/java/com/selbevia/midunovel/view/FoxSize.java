/*
 * Slot aspect ratios; a view derives height from width. For example, TMBr at 320 px wide is 320 ×
 * 100 / 640 = 50 px high.
 */
package com.selbevia.midunovel.view;

/**
 * The size of an ad slot, whose ratio a view keeps: its height is its width times height / width.
 */
public enum FoxSize {
    TMBr(640, 100),
    LANDER_TMBr(750, 180);

    private final int width;
    private final int height;

    FoxSize(int width, int height) {
        this.width = width;
        this.height = height;
    }

    public int getWidth() {
        return width;
    }

    public int getHeight() {
        return height;
    }
}
