package com.synodor.app.schfespractice;

/** Automatically generated file. DO NOT MODIFY */
public final class BuildConfig {
    public final static boolean DEBUG = Boolean.parseBoolean("true");
    public final static String PACKAGE_NAME = "com.synodor.app.schfespractice";
    public final static String FLAVOR = "";
    public final static String VERSION_NAME = "1.9.12";
    public final static int VERSION_CODE = 44;
    public final static String BUILD_TYPE = "debug";
}
