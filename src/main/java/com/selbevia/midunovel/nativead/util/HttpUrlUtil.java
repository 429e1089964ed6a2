/*
 * Examines and extends URLs with OkHttp's HttpUrl parser. One method detects whether a URL has
 * query parameters, another appends fixed client parameters, and two read the "url" query
 * parameter.
 */
package com.selbevia.midunovel.nativead.util;

import android.text.TextUtils;

import okhttp3.HttpUrl;

public class HttpUrlUtil {

    public static boolean urlHasNoQueryParams(String url) {
        if (url.contains("/#/")) {
            url = url.replaceAll("/#", "");
        }

        HttpUrl httpUrl = HttpUrl.parse(url);
        if (httpUrl == null) {
            return true;
        }

        if (httpUrl.queryParameterNames().size() == 0) {
            return true;
        }
        return false;
    }

    /**
     * 拼接参数
     */
    public static String jointCommParams4Url(String url) {
        String result = url;
        if (urlHasNoQueryParams(url)) {
            result += "?";
            if (!result.contains("clientType")) {
                result += "clientType=android&fromAndroid=true";
            }
        } else {
            if (!result.contains("clientType")) {
                result += "&clientType=android&fromAndroid=true";
            }
        }
        return result;
    }


    /**
     * 检查url是否为下载链接
     * 下载链接的url参数为下载地址下载地址后缀必须为 apk文件
     */
    public static boolean checkURLIsDownload(String url) {
        HttpUrl httpUrl = HttpUrl.parse(url);
        if (httpUrl == null) {
            return false;
        }
        String downloadUrl = httpUrl.queryParameter("url");
        if (TextUtils.isEmpty(downloadUrl)) {
            return false;
        }
        if (downloadUrl.endsWith(".apk")) {
            return true;
        }
        return false;
    }

    public static String getApkUrl(String url) {
        HttpUrl httpUrl = HttpUrl.parse(url);
        if (httpUrl == null) {
            return "";
        }
        // Returns "" for an unparseable URL, but OkHttp gives null when the parameter is absent.
        return httpUrl.queryParameter("url");
    }

}
