package com.garmerel.boutir;

/**
 * Automatically generated file. DO NOT MODIFY
 */
public final class BuildConfig {
  public static final boolean DEBUG = Boolean.parseBoolean("false");
  public static final String APPLICATION_ID = "com.garmerel.boutir";
  public static final String BUILD_TYPE = "release";
  public static final String VERSION_NAME = "3.13.0";
  public static final int VERSION_CODE = 2021102722;
}
