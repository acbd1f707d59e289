package com.torlazo.fmworldapp;

/**
 * <p>
 * Automatically generated file. DO NOT MODIFY
 */
public final class BuildConfig {
    public static final boolean DEBUG = false;
    public static final String APPLICATION_ID = "com.torlazo.fmworldapp";
    public static final String BUILD_TYPE = "release";
    public static final String OWM_API_KEY = "YOUR_OWM_API_KEY";
    public static final int VERSION_CODE = 4030200;
    public static final String VERSION_NAME = "4.3.2.0";
}
