package com.zenlanix.weatherstation;

public final class BuildConfig {
    public static final String APPLICATION_ID = "com.zenlanix.weatherstationpro";

    public static final String BUILD_TYPE = "release";

    public static final boolean DEBUG = Boolean.parseBoolean("false");

    public static final int VERSION_CODE = 20244;

    public static final String VERSION_NAME = "1.18.6-pro";

    public static final String FLAVOR = "googlePro";

    public static final String FLAVOR_platform = "google";

    public static final String FLAVOR_version = "pro";
}
