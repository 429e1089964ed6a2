package com.selbevia.midunovel.view.video.model;

public class EngineResponse {
    private ResultItem item;

    public ResultItem getItem() {
        return item;
    }

    public static class ResultItem {
        private String text;

        public String getText() {
            return text;
        }
    }

    private Data data;

    /** The video engine's answer {data: {url}}: the page of the reward video, an empty url for no ad. */
    public Data getData() {
        return data;
    }

    public static class Data {
        private String url;

        public String getUrl() {
            return url;
        }
    }
}
