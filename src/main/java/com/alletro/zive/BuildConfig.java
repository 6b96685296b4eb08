package com.alletro.zive;

/**
 * Automatically generated file. DO NOT MODIFY
 */
public final class BuildConfig {
  public static final boolean DEBUG = Boolean.parseBoolean("true");

  public static final String APPLICATION_ID = "com.alletro.zive";

  public static final String BUILD_TYPE = "debug";

  public static final String VERSION_NAME = "0.0.38";

  public static final int VERSION_CODE = 38;
}
