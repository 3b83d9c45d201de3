package com.dalteno.smarttorrent;

public final class BuildConfig {
  public static final boolean DEBUG = false;
  public static final String APPLICATION_ID = "com.dalteno.smarttorrent";
  public static final String BUILD_TYPE = "release";
  public static final String FLAVOR = "lite";
  public static final int VERSION_CODE = 15;
  public static final String VERSION_NAME = "1.7.3";
  public static final int VALUE = 1;
}
