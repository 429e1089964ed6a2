/*
 * Plain data holder for a response made of a code string, a desc string and a nested DataBean.
 * DataBean carries the fields of one advert: landing and image URLs, click and exposure report
 * URLs, extra title and description, display flags, scene, spec and interaction types, bubble URL,
 * icon play interval, a download flag and two nested SDK response beans. No logic runs here beyond
 * getters and setters, so every field is simply whatever was last set.
 */
package com.selbevia.midunovel.view.video.bean;

import com.selbevia.midunovel.base.data.FoxBaseAdvertSdkRspBean;
import com.selbevia.midunovel.base.data.FoxBaseSdkDsmLogRspBean;

import java.util.List;

/**
 * Fields start null until set, so callers read code, desc and data without any default filled in.
 */
public class FoxResponseBean {

    private String code;
    private String desc;
    private DataBean data;

    public String getCode() {
        return code;
    }

    public void setCode(String code) {
        this.code = code;
    }

    public String getDesc() {
        return desc;
    }

    public void setDesc(String desc) {
        this.desc = desc;
    }

    public DataBean getData() {
        return data;
    }

    public void setData(DataBean data) {
        this.data = data;
    }

    /**
     * Fields left unset keep Java defaults: null for strings, lists and the Boolean, 0 for the int
     * fields, except the three flags that start true.
     */
    public static class DataBean {

        private String activityUrl;
        private String imageUrl;
        private String reportClickUrl;
        private String reportExposureUrl;
        private String extTitle;
        private String extDesc;
        /**
         * These three flags default to true, so a bean whose setters are never called reports SDK
         * type, a visible icon and a visible close button.
         */
        private boolean isSdkType = true;
        private boolean isVisibleOfIcon = true;
        private boolean isVisibleOfCloseButton = true;
        private int sceneType; //请求的场景
        private int specType;//广告类型
        private int theoryInteractiveType;//互动样式
        private List<Integer> theoryInteractiveTypes;//广告类型列表适配
        private String textLinkBubbleUrl;//热区气泡样式
        private int iconPlayInterval;//间隔播放时长(秒)
        /**
         * Boxed Boolean, so it stays null when unset; unboxing the result of getDownloadAd() into
         * a boolean would then throw a NullPointerException.
         */
        private Boolean isDownloadAd;  // 是否是应用宝下载样式广告
        private FoxBaseAdvertSdkRspBean advertSdkRsp;// 运营信息
        private FoxBaseSdkDsmLogRspBean sdkDsmLogRsp; // 广告打点信息
        /**
         * Separate from the single imageUrl field; both are stored independently and neither is
         * derived from the other.
         */
        private List<String> imageUrlList;

        public int getIconPlayInterval() {
            return iconPlayInterval;
        }

        public void setIconPlayInterval(int iconPlayInterval) {
            this.iconPlayInterval = iconPlayInterval;
        }

        public FoxBaseAdvertSdkRspBean getAdvertSdkRsp() {
            return advertSdkRsp;
        }

        public void setAdvertSdkRsp(FoxBaseAdvertSdkRspBean advertSdkRsp) {
            this.advertSdkRsp = advertSdkRsp;
        }

        public FoxBaseSdkDsmLogRspBean getSdkDsmLogRsp() {
            return sdkDsmLogRsp;
        }

        public void setSdkDsmLogRsp(FoxBaseSdkDsmLogRspBean sdkDsmLogRsp) {
            this.sdkDsmLogRsp = sdkDsmLogRsp;
        }

        /**
         * Accessor names drop the "is" prefix, so bean-property tools see this as downloadAd while
         * the field is isDownloadAd.
         */
        public Boolean getDownloadAd() {
            return isDownloadAd;
        }

        public void setDownloadAd(Boolean downloadAd) {
            isDownloadAd = downloadAd;
        }

        public String getActivityUrl() {
            return activityUrl;
        }

        public void setActivityUrl(String activityUrl) {
            this.activityUrl = activityUrl;
        }

        public String getImageUrl() {
            return imageUrl;
        }

        public void setImageUrl(String imageUrl) {
            this.imageUrl = imageUrl;
        }

        public String getReportClickUrl() {
            return reportClickUrl;
        }

        public void setReportClickUrl(String reportClickUrl) {
            this.reportClickUrl = reportClickUrl;
        }

        public String getReportExposureUrl() {
            return reportExposureUrl;
        }

        public void setReportExposureUrl(String reportExposureUrl) {
            this.reportExposureUrl = reportExposureUrl;
        }

        public String getExtTitle() {
            return extTitle;
        }

        public void setExtTitle(String extTitle) {
            this.extTitle = extTitle;
        }

        public String getExtDesc() {
            return extDesc;
        }

        public void setExtDesc(String extDesc) {
            this.extDesc = extDesc;
        }

        /**
         * Boolean getter named after the field itself; the matching setter is setSdkType, so the
         * bean property name is sdkType.
         */
        public boolean isSdkType() {
            return isSdkType;
        }

        public void setSdkType(boolean sdkType) {
            isSdkType = sdkType;
        }

        public boolean isVisibleOfIcon() {
            return isVisibleOfIcon;
        }

        public void setVisibleOfIcon(boolean visibleOfIcon) {
            isVisibleOfIcon = visibleOfIcon;
        }

        public boolean isVisibleOfCloseButton() {
            return isVisibleOfCloseButton;
        }

        public void setVisibleOfCloseButton(boolean visibleOfCloseButton) {
            isVisibleOfCloseButton = visibleOfCloseButton;
        }

        /**
         * Returns the stored list itself, so changes made through the returned reference are seen
         * by later readers of this bean.
         */
        public List<String> getImageUrlList() {
            return imageUrlList;
        }

        public void setImageUrlList(List<String> imageUrlList) {
            this.imageUrlList = imageUrlList;
        }

        public int getSceneType() {
            return sceneType;
        }

        public void setSceneType(int sceneType) {
            this.sceneType = sceneType;
        }

        public int getSpecType() {
            return specType;
        }

        public void setSpecType(int specType) {
            this.specType = specType;
        }

        /**
         * The single type and the list below are stored independently; setting one does not update
         * the other.
         */
        public int getTheoryInteractiveType() {
            return theoryInteractiveType;
        }

        public void setTheoryInteractiveType(int theoryInteractiveType) {
            this.theoryInteractiveType = theoryInteractiveType;
        }

        public List<Integer> getTheoryInteractiveTypes() {
            return theoryInteractiveTypes;
        }

        public void setTheoryInteractiveTypes(List<Integer> theoryInteractiveTypes) {
            this.theoryInteractiveTypes = theoryInteractiveTypes;
        }

        /**
         * Last accessor pair of DataBean; like the others it stores and returns the value
         * unchanged.
         */
        public String getTextLinkBubbleUrl() {
            return textLinkBubbleUrl;
        }

        public void setTextLinkBubbleUrl(String textLinkBubbleUrl) {
            this.textLinkBubbleUrl = textLinkBubbleUrl;
        }
    }
}
