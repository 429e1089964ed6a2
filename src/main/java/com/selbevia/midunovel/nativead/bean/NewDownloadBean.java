/*
 * Holds one download's URL, target package and display fields. Being Serializable, it can travel
 * as an Intent or Bundle extra. The six-argument constructor fills the fields the download needs
 * and leaves slotId, title and desc null.
 */
package com.selbevia.midunovel.nativead.bean;

import java.io.Serializable;

/**
 * An APK to download and the app it installs, with what the download dialogs show of it; the view
 * module's video.bean.NewDownloadBean is the same bean.
 */
public class NewDownloadBean implements Serializable {
    private String url;
    private String packageName;
    private String applicationName;
    private String appIconUri;
    private String tmId;
    private String slotId;
    private String title;
    private String desc;
    /**
     * 0: no notifications.
     */
    private int styleControl;

    public NewDownloadBean() {
    }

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

    public void setUrl(String url) {
        this.url = url;
    }

    public String getPackageName() {
        return packageName;
    }

    public void setPackageName(String packageName) {
        this.packageName = packageName;
    }

    public String getApplicationName() {
        return applicationName;
    }

    public void setApplicationName(String applicationName) {
        this.applicationName = applicationName;
    }

    public String getAppIconUri() {
        return appIconUri;
    }

    public void setAppIconUri(String appIconUri) {
        this.appIconUri = appIconUri;
    }

    public String getTmId() {
        return tmId;
    }

    public void setTmId(String tmId) {
        this.tmId = tmId;
    }

    public String getSlotId() {
        return slotId;
    }

    public void setSlotId(String slotId) {
        this.slotId = slotId;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public void setDesc(String desc) {
        this.desc = desc;
    }

    public int getStyleControl() {
        return styleControl;
    }

    public void setStyleControl(int styleControl) {
        this.styleControl = styleControl;
    }

    /**
     * From the web dialogs' pages: whether the page wants the download's progress, and a report's
     * method (1 GET, 2 POST).
     */
    private boolean needDownloadProgress;
    /**
     * The default 0 matches neither 1 nor 2. This class has no setters for this field or
     * needDownloadProgress, so both keep their defaults unless the object is filled by
     * deserialization or reflection.
     */
    private int state;

    public boolean isNeedDownloadProgress() {
        return needDownloadProgress;
    }

    public int getState() {
        return state;
    }
}
