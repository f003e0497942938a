package com.pelrarel.ignition;

public final class BuildConfig {
    public static final String APPLICATION_ID = "com.pelrarel.ignition";
    public static final String BUILD_TYPE = "release";
    public static final String DEFAULT_ETS_HEALTH_URL = "https://telemetry.example/eds/health";
    public static final String DEFAULT_ETS_PARAMETERS = "environment:OT1-CA2";
    public static final String DEFAULT_ETS_POST_URL = "https://telemetry.example/eds/files";
    public static final String DEFAULT_ETS_SOURCE = "rdcMobileCa2";
    public static final String DEFAULT_ETS_STATUS_URL = "https://telemetry.example/eds/status";
    public static final String DEFAULT_HOST_ENVIRONMENT_NAME = "CA2";
    public static final String DEFAULT_LOG_UPLOAD_URL = "sftp-upload.example";
    public static final String DEFAULT_MOBILE_COLLECTOR_HOST = "mobile-collector.example";
    public static final String DEFAULT_VEHICLE_DATA_REPORTING_DEVICE_INTEGRATOR_URL = "https://device-integrator.example/deviceintegrator/api/";
    public static final boolean DEBUG = false;

    public static final int DEVICE_ID_MAXIMUM_LENGTH = 32;
    public static final String DEVICE_ID_TEXT_REGEX = "^([A-Za-z+0-9]{6,32})$";
    public static final String FLAVOR = "ca2";
    public static final boolean FORCE_CELLULAR_CAPABLE = false;
    public static final boolean INSTALL_PACKAGES_ALLOWED = true;
    public static final boolean MULTIAUTH_FEATURE_FLAG= false;
    public static final boolean STANDALONE_ENVIRONMENT= false;
    public static final boolean VEHICLE_DATA_REPORTING_SUPPORTED = true;
    public static final int VERSION_CODE = 1839;
    public static final String VERSION_NAME = "7.5.0208.1";
    public static final boolean YMGF_FEATURE_FLAG = false;
}
