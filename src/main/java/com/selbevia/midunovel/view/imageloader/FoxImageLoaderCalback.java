/*
 * Callback pair reporting an ad image's load: finish on success, failed otherwise.
 */
package com.selbevia.midunovel.view.imageloader;

/**
 * Told whether an ad image has loaded.
 */
public interface FoxImageLoaderCalback {
    void finish();

    void failed();
}
