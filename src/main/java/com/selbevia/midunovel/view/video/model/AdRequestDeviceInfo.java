/*
 * Holds the device facts for an ad request, filled through one-line setters. With no getters,
 * nothing in this class reads them back, so a consumer must read the fields themselves. Each
 * setter stores its argument unchanged and checks nothing, so null or empty values pass through
 * and unset fields stay null.
 */
package com.selbevia.midunovel.view.video.model;

/**
 * 设备信息模型 - 用于收集和传输设备基本信息
 */
    public class AdRequestDeviceInfo {
        private String deviceId;    // 设备唯一标识
        private String imei;        // IMEI号
        private String version;     // 版本
        private String longitude;   // 经度
        private String latitude;    // 纬度
        private String osType;      // 操作系统类型 (Android)
        private String networkType; // 网络类型 (wifi/2G/3G/4G)
        private String appList;     // 已安装应用列表

        public void setDeviceId(String deviceId) { this.deviceId = deviceId; }
        public void setImei(String imei) { this.imei = imei; }
        public void setVersion(String version) { this.version = version; }
        public void setLongitude(String longitude) { this.longitude = longitude; }
        public void setLatitude(String latitude) { this.latitude = latitude; }
        public void setOsType(String osType) { this.osType = osType; }
        public void setNetworkType(String networkType) { this.networkType = networkType; }
        public void setAppList(String appList) { this.appList = appList; }
    }
