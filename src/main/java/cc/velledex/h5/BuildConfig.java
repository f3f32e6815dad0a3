package cc.velledex.h5;

/**
 * Automatically generated file. DO NOT MODIFY
 */
public final class BuildConfig {
  public static final boolean DEBUG = false;

  public static final boolean TEST = false;

  public static final String LAUNCH_H5_URL = "https://app.example";

  public static final String LAUNCH_H5_URL_DEV = "http://10.9.254.118:9112/#/";

  public static final String APPLICATION_ID = "com.runxin.runlucky";

  public static final String BUILD_TYPE = "release";

  public static final String FLAVOR = "prodRunlai";

  public static final String FLAVOR_mode = "prod";

  public static final String FLAVOR_package = "runlai";

  public static final String SERVER_HOST = "http://server.example";

  public static final int VERSION_CODE = 2;

  public static final String VERSION_NAME = "0.1.1_240925";
}
