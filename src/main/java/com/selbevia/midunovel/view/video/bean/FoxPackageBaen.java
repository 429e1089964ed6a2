/*
 * Plain data holder for an app offered on a download landing page, with a second group of fields
 * for a WeChat follow panel. Only packageName, applicationName and styleControl have setters. The
 * icon, title, description and WeChat fields have only getters, so only code that writes fields
 * directly, as a JSON parser can, fills them. The class is Serializable without a declared
 * serialVersionUID, so adding or removing a field changes the computed id, and copies serialized
 * earlier then fail to deserialize.
 */
package com.selbevia.midunovel.view.video.bean;

import java.io.Serializable;
import java.util.Map;

/**
 * The app behind a download landing page, as the package-info answer (getSdkMsg) gives it.
 * styleControl 0 downloads silently: no download bar, no notification.
 */
public class FoxPackageBaen implements Serializable {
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

    /**
     * The WeChat follow panel's data: the account id, the hint shown after the jump, the delay in
     * seconds before the chat opens on its own (0: never), and the images ("popup", "add_friend").
     */
    private String wechatId;
    private String toastDesc;
    private int wechatAutoShowPopup;
    private Map<String, String> wechatImageMap;

    public String getWechatId() {
        return wechatId;
    }

    public String getToastDesc() {
        return toastDesc;
    }

    public int getWechatAutoShowPopup() {
        return wechatAutoShowPopup;
    }

    public Map<String, String> getWechatImageMap() {
        return wechatImageMap;
    }
}
