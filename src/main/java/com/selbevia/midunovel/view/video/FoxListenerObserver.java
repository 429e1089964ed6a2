/*
 * Single-method observer that receives each event key with its value from FoxListenerManager.
 */
package com.selbevia.midunovel.view.video;

/**
 * Told by FoxListenerManager of the events sent under its key, e.g. "key_ad_clos".
 */
public interface FoxListenerObserver {
    void update(String key, Object value);
}
