package com.zalrodor.catchapp;

public final class BuildConfig {

  public static final boolean DEBUG = false;

  public static final String APPLICATION_ID = "com.zalrodor.catchapp";

  public static final String BUILD_TYPE = "release";

  public static final String VERSION_NAME = "3.4.726";

  public static final int VERSION_CODE = 726;
}
