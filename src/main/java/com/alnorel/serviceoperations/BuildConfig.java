package com.alnorel.serviceoperations;

/** Automatically generated file. DO NOT MODIFY */
public final class BuildConfig {
  public static final boolean DEBUG = Boolean.parseBoolean("false");
  public static final String APPLICATION_ID = "com.alnorel.serviceoperations";
  public static final String BUILD_TYPE = "release";
  public static final int VERSION_CODE = 19;
  public static final String VERSION_NAME = "1.2.2";

  /** The portal's address; a run points the app elsewhere with -Davj.baseUrl=https://host:port/. */
  public static final String BASE_URL = System.getProperty("avj.baseUrl", "https://service-portal.example/");

  public static final String PANEL_PATH = "";

}
