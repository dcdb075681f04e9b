package com.priletra.generic.android.mobile.tv.app;

/**
 * Automatically generated file. DO NOT MODIFY
 */
public final class BuildConfig {
  public static final boolean DEBUG = false;
  public static final String APPLICATION_ID = "com.priletra.ottplayer";
  public static final String BUILD_TYPE = "release";
  public static final String FLAVOR = "silktvgo";
  public static final int VERSION_CODE = 2916;
  public static final String VERSION_NAME = "3.1.8";
}
