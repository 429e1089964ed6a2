/*
 * Collects params in call order; generateRequest then appends them to the URL's own query when
 * execute builds the request.
 */
package com.selbevia.midunovel.base.okgo.request;

import java.util.ArrayList;
import java.util.List;

import okhttp3.HttpUrl;

/**
 * A GET of a URL with its params added to the URL's query.
 */
public class GetRequest<T> extends Request<T, GetRequest<T>> {
    private final List<String[]> query = new ArrayList<>();

    public GetRequest(String url) {
        super(url);
    }

    public GetRequest<T> params(String key, String value) {
        // A null value becomes an empty value, and repeated keys are all kept, so params(a, 1)
        // called twice gives a=1&a=1.
        query.add(new String[]{key, value == null ? "" : value});
        return this;
    }

    public GetRequest<T> params(String key, int value) {
        return params(key, String.valueOf(value));
    }

    public GetRequest<T> params(String key, long value) {
        return params(key, String.valueOf(value));
    }

    @Override
    protected okhttp3.Request.Builder generateRequest() {
        // HttpUrl.get throws on a malformed URL; execute catches that and reports it to onError
        // with code -1.
        HttpUrl.Builder builder = HttpUrl.get(url).newBuilder();
        for (String[] pair : query) {
            builder.addQueryParameter(pair[0], pair[1]);
        }
        return new okhttp3.Request.Builder().url(builder.build()).get();
    }
}
