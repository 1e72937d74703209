package com.gardatro.sgbuses.util;

public class AppConstants {
    public static final String PREF_DATA_VERSION = "PREF_DATA_VERSION";
    public static final String PREF_ROUTES_VERSION = "PREF_ROUTES_VERSION";

    // THE DATA VERSION
    public static final int DATA_VERSION = 18;
    // THE ROUTES DATA VERSION
    public static final int ROUTES_VERSION = 9;
    public static final int NUM_OF_ROUTES = 746;
    /**
     * Default map centre and zoom.
     */
    public static final double DEFAULT_LAT = 1.350761;
    public static final double DEFAULT_LNG = 103.847906;
    public static final float DEFAULT_ZOOM_LEVEL = 11;

    // Bundles
    public static final String BUNDLE_BUS = "BUNDLE_BUS";
    public static final String BUNDLE_STOP_BUS = "BUNDLE_STOP_BUS";
    public static final String BUNDLE_STOP = "BUNDLE_STOP";

}
