/*
 * Write-only holder of the device values an ad request sends as md: every field has a setter and
 * none has a getter. Field names mix snake_case (device_id, api_version, sdk_version) with
 * camelCase (dataType). When the object becomes JSON by reading its fields, as Gson does, these
 * names are the keys exactly as spelled, so renaming a field changes what is sent. Unset fields
 * stay null, which Gson leaves out by default.
 */
package com.selbevia.midunovel.view.video.bean;

/**
 * The device data an ad request carries as md (JSON, gzipped, Base64).
 */
public class MDBean {
    private String imei;
    private String device_id;
    private String dataType;
    private String api_version;
    private String sdk_version;
    private String apps;
    private String os;
    private String nt;
    private String longitude;
    private String latitude;

    public void setImei(String imei) {
        this.imei = imei;
    }

    public void setDevice_id(String device_id) {
        this.device_id = device_id;
    }

    public void setDataType(String dataType) {
        this.dataType = dataType;
    }

    public void setApi_version(String api_version) {
        this.api_version = api_version;
    }

    public void setSdk_version(String sdk_version) {
        this.sdk_version = sdk_version;
    }

    public void setApps(String apps) {
        this.apps = apps;
    }

    public void setOs(String os) {
        this.os = os;
    }

    public void setNt(String nt) {
        this.nt = nt;
    }

    public void setLongitude(String longitude) {
        this.longitude = longitude;
    }

    public void setLatitude(String latitude) {
        this.latitude = latitude;
    }
}
