package com.pelrarel.ignition.application.login.model;

/**
 * LoginAppConstant define the constants for login app
 */
public class LoginAppConstant {

    //preferences key
    public final static String PREFERENCES_LOGIN = "LoginAppConstant.PREFERENCES_LOGIN";
    public final static String KEY_LOGIN_ALLOW_REMEMBER_DRIVER = "LoginAppConstant.KEY_LOGIN_ALLOW_REMEMBER_DRIVER";
    public final static String KEY_LOGIN_ALLOW_REMEMBER_CO_DRIVER = "LoginAppConstant.KEY_LOGIN_ALLOW_REMEMBER_CO_DRIVER";
    /**
     * Pause length in milliseconds, so 1000 is one second.
     */
    public final static long THREAD_SHORT_PAUSE = 1000; //for a short pause

    //bundle
    public static final String KEY_DRIVER = "LoginAppConstant.KEY_DRIVER";
    public static final String KEY_DRIVER_ID = "LoginAppConstant.KEY_DRIVER_ID";

    public static final String KEY_OBC_HTTP_CONNECTIVITY_FAILED = "LoginAppConstant.KEY_OBC_HTTP_CONNECTIVITY_FAILED";

    /**
     * Prefixes for keys built by appending another value, so the same base produces the same key
     * each time.
     */
    public static final String KEY_PREFIX_EVENTS_LOG = "events_log_";
    public static final String KEY_PREFIX_DUTY_STATUS_TIME = "duty_status_time_"; // do not add trailing space if one will be added in statement which uses it
    public static final String KEY_PREFIX_OFFLINE_TIMEOUT = "offline_timeout_"; // do not add trailing space if one will be added in statement which uses it


}
