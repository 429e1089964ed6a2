/*
 * Callback through which an image view reports whether its image loaded or failed.
 */
package com.selbevia.midunovel.view.imageloader;

/**
 * Told whether a FoxWebImageView's image has loaded.
 */
public interface FoxImageLoadListener {
    void onLoadSuccess();

    void onLoadFailed();
}
