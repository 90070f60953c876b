package com.jalretor.ncssmobile;

/**
 * Automatically generated file. DO NOT MODIFY
 */
public final class BuildConfig {
    public static final boolean DEBUG = false;
    public static final String APPLICATION_ID = "com.jalretor.ncssmobile";
    public static final String BUILD_TYPE = "release";
    public static final int VERSION_CODE = 33702;
    public static final String VERSION_NAME = "3.37";
}
