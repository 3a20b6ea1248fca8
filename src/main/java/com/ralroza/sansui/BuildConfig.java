package com.ralroza.sansui;

/**
 * Automatically generated file. DO NOT MODIFY
 */
public final class BuildConfig {
  public static final boolean DEBUG = Boolean.parseBoolean("false");
  public static final String APPLICATION_ID = "com.ralroza.sansui";
  public static final String BUILD_TYPE = "release";
  public static final String VERSION_NAME = "1.0.28";
  public static final int VERSION_CODE = 28;
}
