package com.elritia.hockeyallstars2;

/**
 * Automatically generated file. DO NOT MODIFY
 */
public final class BuildConfig {
  public final static boolean DEBUG = false;
  public final static String APPLICATION_ID = "com.elritia.hockeyallstars2";
  public final static String BUILD_TYPE = "release";
  public final static int VERSION_CODE = 381;
  public final static String VERSION_NAME = "2.0.2.381";
}
