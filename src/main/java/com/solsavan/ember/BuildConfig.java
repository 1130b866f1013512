package com.solsavan.ember;

public final class BuildConfig {
  public static final boolean DEBUG = false;
  public static final String APPLICATION_ID = "com.solsavan.ember";
  public static final String BUILD_TYPE = "release";
  public static final int    VERSION_CODE = 33554445;
  public static final String VERSION_NAME = "2.0.13";
}
