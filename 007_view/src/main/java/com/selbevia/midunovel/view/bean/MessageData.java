package com.selbevia.midunovel.view.bean;

/**
 * A message of an ad's page to the host (FoxVideoListener.onAdMessage).
 */
public class MessageData {
}
