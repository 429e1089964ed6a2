/*
 * Keeps the Application that the SDK's helpers use for resources and system services.
 */
package com.selbevia.midunovel.base.util;

import android.app.Application;

import com.selbevia.midunovel.base.FoxBaseSDK;

/**
 * Holds the host Application for the SDK's helpers.
 */
public final class FoxBaseUtils {
    private static Application sApplication;

    public static void init(Application app) {
        sApplication = app;
    }

    /**
     * The Application given to init, else the one FoxBaseSDK finds.
     */
    public static Application getApp() {
        if (sApplication != null) {
            return sApplication;
        }
        // If init was never called, the SDK's context must itself be the Application, or this cast
        // throws ClassCastException.
        return (Application) FoxBaseSDK.getContext();
    }
}
