package com.selbevia.midunovel.view;

public final class BuildConfig {
  public static final boolean DEBUG = false;
  public static final String APPLICATION_ID = "com.selbevia.midunovel.view";
  public static final String BUILD_TYPE = "release";
  public static final String FLAVOR = "";
  public static final int VERSION_CODE = 2810;
  public static final String VERSION_NAME = "2.8.1.0";
  public static final boolean DEBUG_LOG = false;
  public static final String HOST = "https://ad-serving.example";
  public static final String HOST_ACTIVITY = "https://ad-activity.example";
}
