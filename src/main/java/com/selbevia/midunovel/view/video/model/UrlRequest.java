package com.selbevia.midunovel.view.video.model;

public class UrlRequest {
    private String sessionId;

    public String getSessionId() {
        return sessionId;
    }
}
