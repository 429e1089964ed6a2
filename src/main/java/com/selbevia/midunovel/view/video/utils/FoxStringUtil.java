/*
 * Prefixes scheme-less URLs with http, leaving null, empty, http and https URLs unchanged.
 */
package com.selbevia.midunovel.view.video.utils;

import android.text.TextUtils;

/**
 * URL text helpers.
 */
public class FoxStringUtil {

    /**
     * Gives a URL without scheme one: "//host/x" becomes "http://host/x", "host/x"
     * "http://host/x"; a URL with its scheme stays as it is.
     */
    public static String appandUrl(String url) {
        if (TextUtils.isEmpty(url) || url.startsWith("http:") || url.startsWith("https:")) {
            return url;
        }
        return url.startsWith("//") ? "http:" + url : "http://" + url;
    }
}
