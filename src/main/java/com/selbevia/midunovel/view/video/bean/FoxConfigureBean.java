package com.selbevia.midunovel.view.video.bean;

/**
 * The browser's configure data; only held as a field so far.
 */
public class FoxConfigureBean {
}
