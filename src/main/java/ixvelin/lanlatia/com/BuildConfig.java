package ixvelin.lanlatia.com;

public final class BuildConfig {
    public static final boolean DEBUG = false;
    public static final String APPLICATION_ID = "ixvelin.lanlatia.com";
    public static final String BUILD_TYPE = "release";
    public static final int VERSION_CODE = 100703091;
    public static final String VERSION_NAME = "10.18.6";
}
