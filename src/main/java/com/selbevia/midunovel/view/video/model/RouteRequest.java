package com.selbevia.midunovel.view.video.model;

public class RouteRequest {
    private String registrationId;

    public String getRegistrationId() {
        return registrationId;
    }
}
