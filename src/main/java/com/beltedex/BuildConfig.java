package com.beltedex;

public final class BuildConfig {
  // Fields from default config.
  public static final String APPLICATION_ID = "com.valtavo.beltedex";
  public static final String BUILD_TYPE = "release";
  public static final boolean DEBUG = false;
  public static final String VERSION_NAME = "1.22.2.1";
  public static final int VERSION_CODE = 68;
}
