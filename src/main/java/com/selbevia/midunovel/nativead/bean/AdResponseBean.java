/*
 * A data holder whose DataBean carries the activity page URL and the click and exposure report
 * URLs.
 */
package com.selbevia.midunovel.nativead.bean;

/**
 * The ad engine's answer to an ad request.
 */
public class AdResponseBean {
    /**
     * Null unless the answer filled it.
     */
    private DataBean data;

    public DataBean getData() {
        return data;
    }

    public static class DataBean {
        private String activityUrl;
        private String reportClickUrl;
        private String reportExposureUrl;
        /**
         * Starts as true and has no setter, so only parsing can change it.
         */
        private boolean isSdkType = true;

        public String getActivityUrl() {
            return activityUrl;
        }

        public void setActivityUrl(String activityUrl) {
            this.activityUrl = activityUrl;
        }

        public String getReportClickUrl() {
            return reportClickUrl;
        }

        public String getReportExposureUrl() {
            return reportExposureUrl;
        }

        /**
         * Whether the ad is one for the SDK to show.
         */
        public boolean isSdkType() {
            return isSdkType;
        }
    }
}
