/*
 * Subclasses build the method, URL and body in generateRequest. execute adds the headers and tag,
 * enqueues the call on the shared OkGo client and turns every outcome into a Response, which
 * deliver posts to the main thread. R is the subclass type, so the setters chain without casts at
 * the call site.
 */
package com.selbevia.midunovel.base.okgo.request;

import com.selbevia.midunovel.base.okgo.OkGo;
import com.selbevia.midunovel.base.okgo.callback.StringCallback;
import com.selbevia.midunovel.base.okgo.model.Response;

import java.io.IOException;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.Headers;

/**
 * What GET and POST requests share: the URL, the headers and the asynchronous call.
 */
public abstract class Request<T, R extends Request> {
    protected final String url;
    private final Headers.Builder headers = new Headers.Builder();
    private Object tag;

    Request(String url) {
        this.url = url;
    }

    @SuppressWarnings("unchecked")
    public R headers(String key, String value) {
        // set replaces an earlier value of the same name instead of adding a second header.
        headers.set(key, value);
        return (R) this;
    }

    /** Marks the call, so that OkGo.cancelTag can cancel it. */
    @SuppressWarnings("unchecked")
    public R tag(Object tag) {
        this.tag = tag;
        return (R) this;
    }

    protected abstract okhttp3.Request.Builder generateRequest();

    /**
     * Sends the request; the callback hears of it on the main thread.
     */
    public void execute(final StringCallback callback) {
        okhttp3.Request request;
        try {
            // Build failures, such as a malformed URL, are caught here so that the caller still
            // hears of them, with code -1.
            request = generateRequest().headers(headers.build()).tag(tag).build();
        } catch (Exception e) {
            deliver(callback, new Response<String>(null, -1, e.getMessage(), e));
            return;
        }
        OkGo.getInstance().getOkHttpClient().newCall(request).enqueue(new Callback() {
            @Override
            public void onFailure(Call call, IOException e) {
                deliver(callback, new Response<String>(null, -1, e.getMessage(), e));
            }

            @Override
            public void onResponse(Call call, okhttp3.Response response) {
                try {
                    // string() reads the whole body into memory; an error while reading still
                    // reaches onError, with the HTTP code kept.
                    String body = response.body() != null ? response.body().string() : null;
                    deliver(callback, new Response<>(body, response.code(), response.message(), null));
                } catch (IOException e) {
                    deliver(callback, new Response<String>(null, response.code(), e.getMessage(), e));
                } finally {
                    // Closing in finally releases the connection even when reading the body fails.
                    response.close();
                }
            }
        });
    }

    private static void deliver(final StringCallback callback, final Response<String> response) {
        // Without a callback the request is still sent, and only its outcome is dropped.
        if (callback == null) {
            return;
        }
        OkGo.getInstance().getDelivery().post(new Runnable() {
            @Override
            public void run() {
                if (response.isSuccessful()) {
                    callback.onSuccess(response);
                } else {
                    callback.onError(response);
                }
            }
        });
    }
}
