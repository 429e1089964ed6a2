package com.selbevia.midunovel.view.bean;

/**
 * A message an ad's page sends its host (the key_ad_message event).
 */
public class MessageData {
}
