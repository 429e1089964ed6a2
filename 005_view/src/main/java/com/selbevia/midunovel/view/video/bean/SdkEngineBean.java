package com.selbevia.midunovel.view.video.bean;

/**
 * The video engine's answer: {data: {url}}, the page of the reward video; an empty url means no ad.
 */
public class SdkEngineBean {
    private DataBean data;

    public DataBean getData() {
        return data;
    }

    public static class DataBean {
        private String url;

        public String getUrl() {
            return url;
        }
    }
}
