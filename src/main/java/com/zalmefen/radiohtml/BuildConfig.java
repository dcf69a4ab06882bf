package com.zalmefen.radiohtml;

/**
 * Automatically generated file. DO NOT MODIFY
 */
public final class BuildConfig {
  public static final boolean DEBUG = false;
  public static final String APPLICATION_ID = "caxiashost.webgaucha";
  public static final String BUILD_TYPE = "release";
  public static final String FLAVOR = "caxiashost2";
  public static final int VERSION_CODE = 106;
  public static final String VERSION_NAME = "4.5";
}
