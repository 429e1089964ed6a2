/*
 * Keeps the Application passed to init as a process-wide context and forwards it to
 * FoxBaseSDK.init with a fixed package name and 0.
 */
package com.selbevia.midunovel.view;

import android.app.Application;
import android.content.Context;

import com.selbevia.midunovel.base.FoxBaseSDK;

public class FoxSDK {

    private static Application mApplication;
    public FoxSDK() {
    }

    public static void init(Application application) {
        mApplication = application;
        FoxBaseSDK.init(application,"com.selbevia.midunovel",0);
    }

    /**
     * Returns null until init is called.
     */
    public static Context getContext() {
        return mApplication;
    }

    public static boolean isDebug() {
        return false;
    }
}
