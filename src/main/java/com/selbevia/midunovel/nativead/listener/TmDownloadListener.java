/*
 * Receives events for an OkDownload DownloadTask: setup from a URL, start, progress as a byte
 * offset against the total length, and end with an EndCause and an optional exception.
 */
package com.selbevia.midunovel.nativead.listener;

import android.support.annotation.NonNull;
import android.support.annotation.Nullable;

import com.liulishuo.okdownload.DownloadTask;
import com.liulishuo.okdownload.core.cause.EndCause;

public interface TmDownloadListener {
    //链接任务
    void taskInit(String url);

    //任务开始
    void taskStart(@NonNull DownloadTask task);

    //下载进度
    void fetchProgress(@NonNull DownloadTask task, long currentOffset, long totalLength);

    //任务结束
    void taskEnd(@NonNull DownloadTask task, @NonNull EndCause cause, @Nullable Exception realCause);
}
