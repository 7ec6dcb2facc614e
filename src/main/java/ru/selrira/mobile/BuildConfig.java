package ru.selrira.mobile;

public final class BuildConfig {
  public static final String APPLICATION_ID = "ru.selrira.mobile";
  public static final String BUILD_TYPE = "release";
  public static final String DEFAULT_ORIGIN = "https://origin-host.example";
  public static final boolean DEBUG = false;
  public static final int VERSION_CODE = 4;
  public static final String VERSION_NAME = "0.2.2";
}
