package com.selbevia.midunovel.view.video.bean;

/**
 * The app behind a download landing page, as the package-info answer (getSdkMsg) gives it.
 * styleControl 0 downloads silently: no download bar, no notification.
 */
public class FoxPackageBaen {
    private String packageName;
    private String applicationName;
    private String appIconUri;
    private int styleControl;
    private String title;
    private String desc;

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

    public int getStyleControl() {
        return styleControl;
    }

    public void setStyleControl(int styleControl) {
        this.styleControl = styleControl;
    }

    public String getTitle() {
        return title;
    }

    public String getDesc() {
        return desc;
    }
}
