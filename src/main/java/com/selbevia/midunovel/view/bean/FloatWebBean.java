/*
 * Read-only shapes for the floating web ad's JSON, with getters only. Their values come from
 * mapping the JSON onto the private fields, so a key the JSON lacks leaves 0 or null.
 */
package com.selbevia.midunovel.view.bean;

/**
 * What the floating web ad's page reports through TAHandler, as JSON.
 */
public class FloatWebBean {

    /**
     * An area of the page (the entrance or the close button), in percent of the content frame.
     */
    public static class AreaInfo {
        /**
         * Values are percents. For example, left 10 and width 50 on a 400 px frame place the area
         * 40 px in and 200 px wide.
         */
        private float left;
        private float top;
        private float width;
        private float height;

        public float getLeft() {
            return left;
        }

        public float getTop() {
            return top;
        }

        public float getWidth() {
            return width;
        }

        public float getHeight() {
            return height;
        }
    }

    /**
     * Where the entrance's click is reported and where its activity page is asked for.
     */
    public static class ClickInfo {
        private String reportClickUrl;
        private String getActivityUrl;

        public String getReportClickUrl() {
            return reportClickUrl;
        }

        public String getGetActivityUrl() {
            return getActivityUrl;
        }
    }
}
