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

  // Server addresses: the local stand-in (stubs/host) on this machine
  public static final String API_SERVER_URL = "http://localhost:4000/graphql";

  public static final String READINGS_UPLOAD_URL = "http://localhost:4000/ecgreadings";

  public static final String FIRMWARE_SERVER_URL = "http://localhost:4000/firmware/";
}
