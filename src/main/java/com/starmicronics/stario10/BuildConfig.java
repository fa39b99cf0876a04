package com.starmicronics.stario10;

public final class BuildConfig {
  public static final boolean DEBUG = false;
  public static final String BUILD_TYPE = "release";
  public static final String FLAVOR = "forreactnative";
  public static final String LIBRARY_PACKAGE_NAME = "com.starmicronics.stario10";
  public static final String VERSION_NAME = "1.11.2";
}
