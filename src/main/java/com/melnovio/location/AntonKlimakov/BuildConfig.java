package com.melnovio.location.AntonKlimakov;

public final class BuildConfig {
  public static final boolean DEBUG = false;
  public static final String APPLICATION_ID = "com.melnovio.location.SampleDeveloper";
  public static final String BUILD_TYPE = "release";
  public static final String FLAVOR = "demo";
  public static final int VERSION_CODE = 57;
  public static final String VERSION_NAME = "2.9.1";
}
