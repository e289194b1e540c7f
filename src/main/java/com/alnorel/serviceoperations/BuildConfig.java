package com.alnorel.serviceoperations;

/** Automatically generated file. DO NOT MODIFY */
public final class BuildConfig {
  public static final boolean DEBUG = Boolean.parseBoolean("false");
  public static final String APPLICATION_ID = "com.alnorel.serviceoperations";
  public static final String BUILD_TYPE = "release";
  public static final int VERSION_CODE = 19;
  public static final String VERSION_NAME = "1.2.2";

  public static final String BASE_URL = "https://service-portal.example/";

  public static final String PANEL_PATH = "";

}
