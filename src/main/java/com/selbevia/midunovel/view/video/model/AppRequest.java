package com.selbevia.midunovel.view.video.model;

public class AppRequest {
    private   String key;
    private   String value;

    public String getKey() {
        return key;
    }

    public String getValue() {
        return value;
    }
}
