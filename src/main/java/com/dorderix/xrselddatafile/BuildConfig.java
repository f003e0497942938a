package com.dorderix.xrselddatafile;

/**
 * Build settings of the ELD data file library (what its Gradle build generated).
 */
public final class BuildConfig {
  public static final String BUILD_TYPE = "release";
}
