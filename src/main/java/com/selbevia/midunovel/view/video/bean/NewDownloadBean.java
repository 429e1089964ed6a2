package com.selbevia.midunovel.view.video.bean;

/**
 * The view module's name for nativead's download bean: what the download dialog downloads,
 * installs and opens.
 */
public class NewDownloadBean extends com.selbevia.midunovel.nativead.bean.NewDownloadBean {
}
