package com.sec.android.app.wfdbroker;

public final class BuildConfig {
  public static final String APPLICATION_ID = "com.sec.android.app.wfdbroker";
  public static final String BUILD_TYPE = "release";
  public static final boolean DEBUG = false;
  public static final String FLAVOR = "europenWhiteFHD";
  public static final String FLAVOR_colors = "white";
  public static final String FLAVOR_region = "europen";
  public static final String FLAVOR_resolution = "FHD";
  public static final int VERSION_CODE = 6;
  public static final String VERSION_NAME = "";
}
