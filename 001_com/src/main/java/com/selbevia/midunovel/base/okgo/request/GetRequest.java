package com.selbevia.midunovel.base.okgo.request;

/**
 * A GET of a URL that already carries its query.
 */
public class GetRequest<T> extends Request<T, GetRequest<T>> {

    public GetRequest(String url) {
        super(url);
    }

    @Override
    protected okhttp3.Request.Builder generateRequest() {
        return new okhttp3.Request.Builder().url(url).get();
    }
}
