package com.selbevia.midunovel.view.video.model;

public class JsResultData {
    private   boolean fullScreen;
    private   int volume;

    public void setFullScreen(boolean fullScreen) {
        this.fullScreen = fullScreen;
    }

    public void setVolume(int volume) {
        this.volume = volume;
    }
}
