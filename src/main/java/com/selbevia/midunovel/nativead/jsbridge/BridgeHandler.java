/*
 * Registered on a BridgeWebView by name; handlerReturnData calls it with the message's data, which
 * is null when absent.
 */
package com.selbevia.midunovel.nativead.jsbridge;

/**
 * A native handler the page calls by name; function answers the page.
 */
public interface BridgeHandler {
    void handler(String data, CallBackFunction function);
}
