package com.valdatec.androidnotifications;

/**
 * Automatically generated file. DO NOT MODIFY
 */
public final class BuildConfig {
  public static final boolean DEBUG = Boolean.parseBoolean("true");
  // Field from default config.
  public static final String LIBRARY_PACKAGE_NAME = "com.valdatec.androidnotifications";
  // Field from default config.
  @Deprecated
  public static final String APPLICATION_ID = "com.valdatec.androidnotifications";
  // Field from build type: debug
  public static final String BUILD_TYPE = "debug";
  public static final String FLAVOR = "";
  // Field from default config.
  public static final int VERSION_CODE = 1;
  // Field from default config.
  public static final String VERSION_NAME = "1.0";
}
