/*
 * Compile-time constants for a release, non-debug build of the "360" flavor, version code 26,
 * version name 2.0.17.
 */
package com.elriza.yhb;

public final class AppBuildConfig {
  public static final boolean DEBUG = false;
  public static final String APPLICATION_ID = "com.elriza.yhb";
  public static final String BUILD_TYPE = "release";
  public static final String FLAVOR = "360";
  public static final int VERSION_CODE = 26;
  public static final String VERSION_NAME = "2.0.17";
}
