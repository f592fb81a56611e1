package com.evvimex.hispalotoapp;

public final class BuildConfig {
    public static final String APPLICATION_ID = "com.evvimex.hispalotoapp";
    public static final String BUILD_TYPE = "release";
    public static final boolean DEBUG = false;
    public static final String VERSION_NAME = "2.09";
    public static final int VERSION_CODE = 19;
}
