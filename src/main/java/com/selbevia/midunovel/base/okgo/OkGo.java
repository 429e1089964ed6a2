/*
 * A static singleton keeps one shared OkHttpClient, a main-thread Handler and the Application.
 * post and get return request builders whose execute sends through that client and posts the
 * outcome back through the Handler. getContext stays null until init has run. Calls marked with a
 * tag can be cancelled together through cancelTag.
 */
package com.selbevia.midunovel.base.okgo;

import android.app.Application;
import android.os.Handler;
import android.os.Looper;

import com.selbevia.midunovel.base.okgo.request.GetRequest;
import com.selbevia.midunovel.base.okgo.request.PostRequest;

import java.io.IOException;
import java.util.concurrent.TimeUnit;

import okhttp3.Call;
import okhttp3.HttpUrl;
import okhttp3.Interceptor;
import okhttp3.OkHttpClient;

/**
 * The SDK's HTTP entry: requests run on OkHttp's threads, their callbacks on the main thread.
 * <p>
 * The system property {@code fox.server} (e.g. {@code http://127.0.0.1:8765}) sends every request
 * to that scheme, host and port, with its path and query unchanged; unset, requests go where the
 * code says.
 */
public class OkGo {
    public static final String SERVER_PROPERTY = "fox.server";

    private static final OkGo INSTANCE = new OkGo();

    private Application context;
    /**
     * Bound to the main looper, so the Runnables that Request.deliver posts run their callbacks on
     * the UI thread, whichever OkHttp thread finished the call.
     */
    private final Handler delivery = new Handler(Looper.getMainLooper());
    private final OkHttpClient okHttpClient = new OkHttpClient.Builder()
            .connectTimeout(30, TimeUnit.SECONDS)
            .readTimeout(30, TimeUnit.SECONDS)
            .writeTimeout(30, TimeUnit.SECONDS)
            .addInterceptor(new Interceptor() {
                @Override
                public okhttp3.Response intercept(Chain chain) throws IOException {
                    okhttp3.Request request = chain.request();
                    // The property is read on every request, so setting or clearing it takes
                    // effect on the next call; a value that does not parse as an HTTP or HTTPS URL
                    // gives null and leaves the request as it is.
                    HttpUrl server = HttpUrl.parse(System.getProperty(SERVER_PROPERTY, ""));
                    if (server != null) {
                        // port() gives the scheme's default when the value names none, so an http
                        // server value without a port sends to port 80.
                        HttpUrl url = request.url().newBuilder()
                                .scheme(server.scheme()).host(server.host()).port(server.port()).build();
                        request = request.newBuilder().url(url).build();
                    }
                    return chain.proceed(request);
                }
            })
            .build();

    public static OkGo getInstance() {
        return INSTANCE;
    }

    public OkGo init(Application app) {
        context = app;
        return this;
    }

    public Application getContext() {
        return context;
    }

    public OkHttpClient getOkHttpClient() {
        return okHttpClient;
    }

    public Handler getDelivery() {
        return delivery;
    }

    public static PostRequest<String> post(String url) {
        return new PostRequest<>(url);
    }

    public static GetRequest<String> get(String url) {
        return new GetRequest<>(url);
    }

    /**
     * Cancels the client's queued and running calls marked with the tag (Request.tag); their
     * callbacks hear of it as an error.
     */
    public static void cancelTag(OkHttpClient client, Object tag) {
        if (client == null || tag == null) {
            return;
        }
        // Queued calls are checked before running ones; tags match by equals, so an equal but
        // distinct tag object also matches.
        for (Call call : client.dispatcher().queuedCalls()) {
            if (tag.equals(call.request().tag())) {
                call.cancel();
            }
        }
        for (Call call : client.dispatcher().runningCalls()) {
            if (tag.equals(call.request().tag())) {
                call.cancel();
            }
        }
    }
}
