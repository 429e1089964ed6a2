package com.selbevia.midunovel.base.data;

/**
 * The stored config (tuia_sdk_config) as its readers see it.
 */
public class SDKConfigBean {

    public static class DataBean {
        /**
         * 2: a download starts at once; otherwise the download dialog asks first.
         */
        private int showType;

        public int getShowType() {
            return showType;
        }
    }
}
