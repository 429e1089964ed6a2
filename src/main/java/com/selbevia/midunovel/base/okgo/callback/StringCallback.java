/*
 * Subclasses must implement onSuccess; onError does nothing unless overridden, so failures go
 * unnoticed by default.
 */
package com.selbevia.midunovel.base.okgo.callback;

import com.selbevia.midunovel.base.okgo.model.Response;

/**
 * Receives a response body as text, on the main thread.
 */
public abstract class StringCallback {

    public abstract void onSuccess(Response<String> response);

    public void onError(Response<String> response) {
    }
}
