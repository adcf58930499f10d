package com.android.zhuansan.facebooklogin;

/**
 * Automatically generated file. DO NOT MODIFY
 */
public final class BuildConfig {
  public static final boolean DEBUG = Boolean.parseBoolean("true");
  public static final String LIBRARY_PACKAGE_NAME = "com.android.zhuansan.facebooklogin";
  // Fields from build type: debug
  public static final String BUILD_TYPE = "debug";
}
