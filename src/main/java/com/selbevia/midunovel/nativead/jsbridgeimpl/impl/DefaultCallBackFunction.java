/*
 * Implements CallBackFunction by passing each received data string to AdLogUtils.vTag under the
 * class tag, with no other handling.
 */
package com.selbevia.midunovel.nativead.jsbridgeimpl.impl;

import com.selbevia.midunovel.nativead.jsbridge.CallBackFunction;
import com.selbevia.midunovel.nativead.util.AdLogUtils;

public class DefaultCallBackFunction implements CallBackFunction {
    @Override
    public void onCallBack(String data) {
        AdLogUtils.vTag("DefaultCallBackFunction", "data====>" + data);
    }
}
