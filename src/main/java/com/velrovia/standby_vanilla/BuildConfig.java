package com.velrovia.standby_vanilla;

public final class BuildConfig {
  public static final boolean DEBUG = Boolean.parseBoolean("false");
  public static final String APPLICATION_ID = "com.velrovia.standby";
  public static final String BUILD_TYPE = "release";
  public static final String FLAVOR = "StandBy";
  public static final int VERSION_CODE = 1652083800;
  public static final String VERSION_NAME = "2.31.2";
}
