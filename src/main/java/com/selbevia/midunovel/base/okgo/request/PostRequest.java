/*
 * Form params and JSON text are kept apart until generateRequest picks a single body for execute.
 */
package com.selbevia.midunovel.base.okgo.request;

import org.json.JSONObject;

import okhttp3.FormBody;
import okhttp3.MediaType;
import okhttp3.RequestBody;

/**
 * A POST whose body is either the form of its params or, after upJson, a JSON text.
 */
public class PostRequest<T> extends Request<T, PostRequest<T>> {
    private static final MediaType JSON = MediaType.parse("application/json;charset=utf-8");

    private final FormBody.Builder form = new FormBody.Builder();
    private String json;

    public PostRequest(String url) {
        super(url);
    }

    public PostRequest<T> params(String key, String value) {
        // A null value is sent as an empty field; FormBody.Builder URL-encodes both names and
        // values.
        form.add(key, value == null ? "" : value);
        return this;
    }

    public PostRequest<T> params(String key, int value) {
        return params(key, String.valueOf(value));
    }

    public PostRequest<T> params(String key, long value) {
        return params(key, String.valueOf(value));
    }

    public PostRequest<T> upJson(String json) {
        this.json = json;
        return this;
    }

    public PostRequest<T> upJson(JSONObject jsonObject) {
        return upJson(jsonObject.toString());
    }

    @Override
    protected okhttp3.Request.Builder generateRequest() {
        // JSON text set by upJson wins and every form param is dropped, whatever the call order:
        // params(a, 1) followed by upJson of {} sends only {} as application/json.
        RequestBody body = json != null ? RequestBody.create(JSON, json) : form.build();
        return new okhttp3.Request.Builder().url(url).post(body);
    }
}
