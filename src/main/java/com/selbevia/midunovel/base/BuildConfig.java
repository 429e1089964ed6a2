package com.selbevia.midunovel.base;

/**
 * Automatically generated file. DO NOT MODIFY
 */
public final class BuildConfig {
  public static final boolean DEBUG = false;
  public static final String APPLICATION_ID = "com.selbevia.midunovel.base";
  public static final String BUILD_TYPE = "release";
  public static final String FLAVOR = "";
  public static final int VERSION_CODE = 2612;
  public static final String VERSION_NAME = "2.6.1.2";
  // Fields from build type: release
  public static final boolean DEBUG_LOG = false;
  // Fields from default config.
  public static final String HOST = "https://engine.adsdk.example";
  public static final String HOST_ACTIVITY = "https://activity.adsdk.example";
  public static final String HOST_KEY = "MIGfMA0GCSqGSIb3DQEBAQUAA4GNADCBiQKBgQC8p3Zdgu9HDu0eAA5ZRaD1Jq3rr/hCgRq7tHXD4M9Ww4LSSrF7Rw/aAQcDaes7sjje354/RkVYRHqFYA+nHTS2xNvadm8m1die1PFxgcsGSCx0sHSyxMbghru+A/TkeIJMs+eWeDyk28KzN47Fh4QDzSKYmIgQU0q0gkXOrbf2mwIDAQAB";
  public static final String HOST_SECRET = "https://activity.adsdk.example";
}
