package com.selbevia.midunovel.view.video.model;

public class JsResponse <D>{
    private   String message;
    private    String code;
    private   D data;

    public void setMessage(String message) {
        this.message = message;
    }

    public void setCode(String code) {
        this.code = code;
    }

    public void setData(D data) {
        this.data = data;
    }
}
