/*
 * Starts the SDK once per process with the app's key and secret, then gives the user's consent.
 * HostActivity and RunExample reuse the same key and secret.
 */
package com.example.foxhost;

import android.app.Application;

import com.selbevia.midunovel.view.FoxSDK;

/**
 * The example host app: it starts the SDK with its keys and, its user having agreed, gives the
 * SDK the user's consent.
 */
public class HostApp extends Application {
    public static final String APP_KEY = "example-app-key";
    public static final String APP_SECRET = "example-app-secret";

    @Override
    public void onCreate() {
        super.onCreate();
        FoxSDK.init(this, APP_KEY, APP_SECRET);
        FoxSDK.userEmpower(true);
    }
}
