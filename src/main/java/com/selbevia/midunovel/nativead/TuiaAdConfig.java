/*
 * Static, so one pair of values is shared by the whole process, and every set call replaces the
 * previous value.
 */
package com.selbevia.midunovel.nativead;

/**
 * The app key and secret the last Ad was given, for the reports made on its behalf.
 */
class TuiaAdConfig {
    private static String sAppKey;
    private static String sAppSecret;

    static void setAppKey(String appKey) {
        sAppKey = appKey;
    }

    static void setAppSecret(String appSecret) {
        sAppSecret = appSecret;
    }

    static String getAppKey() {
        return sAppKey;
    }
}
