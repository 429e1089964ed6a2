/*
 * Receives one bridge call's reply data as a single string.
 */
package com.selbevia.midunovel.nativead.jsbridge;

public interface CallBackFunction {
    void onCallBack(String data);
}
