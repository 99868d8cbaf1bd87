package com.teltalia;

public final class BuildConfig {
  public static final boolean DEBUG = Boolean.parseBoolean("true");
  public static final String APPLICATION_ID = "com.teltalia";
  public static final String BUILD_TYPE = "debug";
  public static final String VERSION_NAME = "2.5.4";
  public static final int VERSION_CODE = 45;
}
