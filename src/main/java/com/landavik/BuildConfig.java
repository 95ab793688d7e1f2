package com.landavik;

public final class BuildConfig {
  public static final String BUILD_TYPE = "release";
  public static final String LIBRARY_PACKAGE_NAME = "com.landavik";
  public static final boolean DEBUG = false;
}
