/*
 * Mutable bean for one chat row, with plain getters and setters and no checks. Every text field
 * starts null, and a row carries only the links it sets, leaving the others null.
 */
package com.selbevia.midunovel.view.bean;

/**
 * One row of the WeChat panel's chat: a canned reply (msgType true, with up to three links and an
 * image) or what the user sent (msgType false).
 */
public class ChatMsgEntity {
    /**
     * name and date are kept exactly as given; date is a String, so no format is applied here.
     */
    private String name;
    private String date;
    private String text;
    private String link1;
    private String link2;
    private String link3;
    private String imageUrl;
    /**
     * Defaults to false, so a new entity counts as the user's message until setMsgType(true) marks
     * it as a canned reply.
     */
    private boolean msgType;

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getDate() {
        return date;
    }

    public void setDate(String date) {
        this.date = date;
    }

    public String getText() {
        return text;
    }

    public void setText(String text) {
        this.text = text;
    }

    public String getLink1() {
        return link1;
    }

    public void setLink1(String link1) {
        this.link1 = link1;
    }

    public String getLink2() {
        return link2;
    }

    public void setLink2(String link2) {
        this.link2 = link2;
    }

    public String getLink3() {
        return link3;
    }

    public void setLink3(String link3) {
        this.link3 = link3;
    }

    public String getImageUrl() {
        return imageUrl;
    }

    public void setImageUrl(String imageUrl) {
        this.imageUrl = imageUrl;
    }

    public boolean getMsgType() {
        return msgType;
    }

    public void setMsgType(boolean msgType) {
        this.msgType = msgType;
    }
}
