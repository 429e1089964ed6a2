/*
 * Holds the answer as one data object whose URL and mark are read through getters; getData is null
 * when the answer carries no data.
 */
package com.selbevia.midunovel.base.data;

/**
 * The answer of the floating web ad's activity URL request: the page its entrance opens, and how.
 */
public class FoxFloatWebActivityBean {
    private DataBean data;

    public DataBean getData() {
        return data;
    }

    public static class DataBean {
        private String activityUrl;
        /**
         * 1 opens the page in FoxActivity, 2 in a full-screen popup.
         */
        private int activityMark;

        public String getActivityUrl() {
            return activityUrl;
        }

        public int getActivityMark() {
            return activityMark;
        }
    }
}
