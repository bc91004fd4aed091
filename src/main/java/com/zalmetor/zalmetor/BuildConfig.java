package com.zalmetor.zalmetor;

public final class BuildConfig {

    public static final String APPLICATION_ID = "com.zalmetor.zalmetor";
    public static final String BUILD_TYPE = "release";
    public static final boolean DEBUG = false;
    public static final int VERSION_CODE = 31;
    public static final String VERSION_NAME = "1.0.7";
    public static final String ENVIRONMENT = "production";
    public static final String FLAVOR = "production";
}
