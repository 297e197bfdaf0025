package io.github.soldavia.colorchain;

/** 编译期常量。 */
public final class BuildConfig {
    public static final String APPLICATION_ID = "io.github.soldavia.colorchain";
    public static final String BUILD_TYPE = "release";
    public static final String VERSION_NAME = "0.9.4";
    public static final int VERSION_CODE = 10;
    public static final boolean DEBUG = false;
}
