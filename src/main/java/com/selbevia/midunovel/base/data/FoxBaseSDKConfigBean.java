/*
 * Holds the common config answer: data is its only field, and DataBean carries the collection
 * switches and frequency, the shielded field names, and the download, close and show-type flags,
 * each read back through a plain getter.
 */
package com.selbevia.midunovel.base.data;

import java.util.List;

/**
 * The answer of the common config query; its data is stored as the SDK's config.
 */
public class FoxBaseSDKConfigBean {
    /**
     * Null when the answer has no data object, so callers must check getData before reading any
     * flag.
     */
    private DataBean data;

    public DataBean getData() {
        return data;
    }

    public static class DataBean {
        private List<String> collectShieldFields;
        private boolean collectUserInfo;
        private int collectEnable;
        private int collectFrequency;
        /**
         * Starts true, the only flag whose default is neither false nor 0.
         */
        private boolean supportDownload = true;
        // Stored with the rest for the readers of the config (SDKConfigBean).
        private boolean supportClose;
        private int showType;

        public List<String> getCollectShieldFields() {
            return collectShieldFields;
        }

        public boolean isCollectUserInfo() {
            return collectUserInfo;
        }

        public int getCollectEnable() {
            return collectEnable;
        }

        public int getCollectFrequency() {
            return collectFrequency;
        }

        public boolean isSupportDownload() {
            return supportDownload;
        }

        public boolean isSupportClose() {
            return supportClose;
        }

        /**
         * 2 picks the landing page's old download flow (its own bar), anything else the dialog.
         */
        public int getShowType() {
            return showType;
        }
    }
}
