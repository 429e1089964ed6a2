package com.selbevia.midunovel.view.video.model;

/**
 * The ad serving answer: {code, desc, data}, data being the ad; no data means no ad.
 */
public class AdResponse {
    private AdItem data;

    public AdItem getAdItem() {
        return data;
    }

    public static class AdItem {
        private String imageUrl;
        private String activityUrl;
        private String reportExposureUrl;
        private String reportClickUrl;

        public String getImageUrl() {
            return imageUrl;
        }

        /** The landing page. */
        public String getActivityUrl() {
            return activityUrl;
        }

        public String getExposureUrl() {
            return reportExposureUrl;
        }

        public String getClickReportUrl() {
            return reportClickUrl;
        }
    }
}
