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
}
