package com.selbevia.midunovel.view.video.model;

public class WebDownloadInfo {
    private String url;
    private long totalBytes;
    private long downloadedBytes;
    private int progress;
    private int retryCount;

    public void setUrl(String url) {
        this.url = url;
    }

    public void setTotalBytes(long totalBytes) {
        this.totalBytes = totalBytes;
    }

    public void setDownloadedBytes(long downloadedBytes) {
        this.downloadedBytes = downloadedBytes;
    }

    public void setProgress(int progress) {
        this.progress = progress;
    }

    public void setRetryCount(int retryCount) {
        this.retryCount = retryCount;
    }
}
