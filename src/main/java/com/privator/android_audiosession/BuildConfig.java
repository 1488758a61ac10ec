package com.privator.android_audiosession;

public final class BuildConfig {

    public static final String LIBRARY_PACKAGE_NAME = "com.privator.android_audiosession";

    public static final boolean DEBUG = false;
    public static final String BUILD_TYPE = "release";
    public static final int VERSION_CODE = 1;

    public static final String VERSION_NAME = "2.0.3";

}
