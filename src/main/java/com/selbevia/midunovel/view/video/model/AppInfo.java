package com.selbevia.midunovel.view.video.model;

import android.graphics.drawable.Drawable;

public class AppInfo {

    public AppInfo(String packageName, String appName, Drawable icon, String sourceDir, String versionName, int versionCode, boolean isSystem) {
        setLabel(appName);
        setIcon(icon);
        setPackageName(packageName);
        setSourceDir(sourceDir);
        setVersionName(versionName);
        setVersionCode(versionCode);
        setSystem(isSystem);
    }

    public String getPackageName() {
        return packageName;
    }

    public void setPackageName(String packageName) {
        this.packageName = packageName;
    }

    private String packageName;
    private String label;

    public void setLabel(String label) {
        this.label = label;
    }

    // ICON
    private Drawable icon;
    public void setIcon(Drawable icon) {
        this.icon = icon;
    }
    // FilePath
    private String sourceDir;
    public void setSourceDir(String sourceDir) {
        this.sourceDir = sourceDir;
    }
    // 版本名
    private String versionName;
    public void setVersionName(String versionName) {
        this.versionName = versionName;
    }

    private int versionCode;
    public void setVersionCode(int versionCode) {
        this.versionCode = versionCode;
    }

    private boolean system;
    public boolean isSystem() {
        return system;
    }

    public void setSystem(boolean system) {
        this.system = system;
    }
}
