package com.g5e.KD;

public final class BuildConfig {
    public static final boolean DEBUG = false;
    public static final String  LIBRARY_PACKAGE_NAME = "com.g5e.KD";
    public static final String  BUILD_TYPE = "release";
    public static final String  BUILD_DATE = "Dec 16 2021 17:16:24";
}
