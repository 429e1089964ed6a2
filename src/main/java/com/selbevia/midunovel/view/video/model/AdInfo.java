package com.selbevia.midunovel.view.video.model;

public class AdInfo {
    private String title ;
    private String url ;

    public String getTitle() {
        return title;
    }

    public String getUrl() {
        return url;
    }

}
