package com.pelrarel.ignition.common.module;

/**
 * Contains configuration for the Vehicle Data Reporting (VDR) module.
 *
 */
public class VehicleDataReportingModule {
    /**
     * Static state is shared across the whole process; the last call to setDefaults wins for every
     * caller.
     */
    private static String mUrl;
    /**
     * Boxed, so isSupported returns null until setDefaults has run; unboxing it before then throws
     * a NullPointerException.
     */
    private static Boolean mIsSupported;

    /**
     * Sets the default VDR config.
     */
    public static void setDefaults(String url, boolean supported) {
        mUrl = url;
        mIsSupported = supported;
    }

    /**
     * @return the uri of the VDR service.
     */
    public static String getUrl() {
        return mUrl;
    }

    /**
     * @return true if VDR is supported otherwise false.
     */
    public static Boolean isSupported() {
        return mIsSupported;
    }
}
