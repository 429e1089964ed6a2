package com.selbevia.midunovel.view.video.model;

public class DownloadProgressInfo {
    private String path;
    public void setPath(String path) {
        this.path = path;
    }

    private String name;
    public void setName(String name) {
        this.name = name;
    }

    private long startTime;
    public void setStartTime(long startTime) {
        this.startTime = startTime;
    }

    private long endTime;
    public void setEndTime(long endTime) {
        this.endTime = endTime;
    }

    private long duration;

    public void setDuration(long duration) {
        this.duration = duration;
    }

}
