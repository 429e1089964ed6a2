/*
 * An eagerly created singleton that turns CommonUtils.getAppList into one request string. The
 * result is the list after a prefix, or a fallback when the list is empty.
 */
package com.selbevia.midunovel.view.tools;

import android.text.TextUtils;

import com.selbevia.midunovel.view.video.util.CommonUtils;

/**
 * The apps installed on the device (no system apps), which an ad request tells the ad service.
 */
public class LocalPackageProvider {
    private static final LocalPackageProvider INSTANCE = new LocalPackageProvider();

    public static LocalPackageProvider getInstance() {
        return INSTANCE;
    }

    /**
     * The package names, comma-separated, after the prefix; defaultValue when there are none.
     */
    public String getLocalPackages(String prefix, String defaultValue) {
        String packages = CommonUtils.getAppList();
        // TextUtils.isEmpty is true for null as well as "", so either gives defaultValue.
        // Otherwise the prefix is joined with no separator: "apps=" and "a,b" give "apps=a,b".
        return TextUtils.isEmpty(packages) ? defaultValue : prefix + packages;
    }
}
