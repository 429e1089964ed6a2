package com.selbevia.midunovel.view;

/**
 * Automatically generated file. DO NOT MODIFY
 */
public final class BuildConfig {
  public static final boolean DEBUG = false;
  public static final String APPLICATION_ID = "com.selbevia.midunovel.view";
  public static final String BUILD_TYPE = "release";
  public static final String FLAVOR = "";
  public static final int VERSION_CODE = 2848;
  public static final String VERSION_NAME = "2.8.4.8";
  // Fields from default config.
  public static final boolean DEBUG_LOG = false;
  public static final String HOST = "https://engine.sample-ads.example";
  public static final String HOST_ACTIVITY = "https://activity.sample-ads.example";
}
