package com.selbevia.midunovel.nativead.bean;

import java.io.Serializable;

/**
 * An APK to download and the app it installs.
 */
public class NewDownloadBean implements Serializable {
    private final String url;
    private final String packageName;
    private final String applicationName;
    private final String appIconUri;
    private final String tmId;
    /**
     * 0: no notifications.
     */
    private final int styleControl;

    public NewDownloadBean(String url, String packageName, String applicationName, String appIconUri, String tmId, int styleControl) {
        this.url = url;
        this.packageName = packageName;
        this.applicationName = applicationName;
        this.appIconUri = appIconUri;
        this.tmId = tmId;
        this.styleControl = styleControl;
    }

    public String getUrl() {
        return url;
    }

    public String getPackageName() {
        return packageName;
    }

    public String getApplicationName() {
        return applicationName;
    }

    public String getAppIconUri() {
        return appIconUri;
    }

    public String getTmId() {
        return tmId;
    }

    public int getStyleControl() {
        return styleControl;
    }
}
