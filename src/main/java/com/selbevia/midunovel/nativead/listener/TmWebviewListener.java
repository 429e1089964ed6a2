/*
 * Listener with a single callback, keyback, which takes no arguments and returns nothing.
 */
package com.selbevia.midunovel.nativead.listener;

public interface TmWebviewListener {
    void keyback();
}
