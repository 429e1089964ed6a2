/*
 * Prepends "http:" to non-empty URLs not starting with "http".
 */
package com.selbevia.midunovel.view.tools;

import android.text.TextUtils;

public class UrlUtils {

    /**
     * 确保url前缀加上 http
     */
    public static String withHttpPrefix(String url) {
        // Null or empty input is returned unchanged.
        if (!TextUtils.isEmpty(url)) {
            if (!url.startsWith("http")) {
                url = "http:" + url;
            }
        }
        return url;
    }
}
