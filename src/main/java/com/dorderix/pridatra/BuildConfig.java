package com.dorderix.pridatra;

/**
 * Automatically generated file. DO NOT MODIFY
 */
public final class BuildConfig {
  public static final boolean DEBUG = false;
  public static final String LIBRARY_PACKAGE_NAME = "com.dorderix.pridatra";
  public static final String BUILD_TYPE = "release";
  public static final String FLAVOR = "ca2";
  public static final String DEFAULT_PRIDATRA_URL = "https://partner-events.test.example/bus/eventrepl/";
}
