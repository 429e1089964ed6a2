package com.selbevia.midunovel.view;

/**
 * Automatically generated file. DO NOT MODIFY
 */
public final class BuildConfig {
  public static final boolean DEBUG = Boolean.parseBoolean("false");
  public static final String APPLICATION_ID = "com.selbevia.midunovel.view";
  public static final String BUILD_TYPE = "release";
  public static final String FLAVOR = "";
  public static final int VERSION_CODE = 2620;
  public static final String VERSION_NAME = "2.6.2.0";
  public static final boolean DEBUG_LOG = false;
  public static final String HOST = "https://engine.adplatform.example";
  public static final String HOST_ACTIVITY = "https://activity.adplatform.example";
}
