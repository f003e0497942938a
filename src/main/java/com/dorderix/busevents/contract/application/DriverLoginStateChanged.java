/*
 * Event reporting the progress of a driver's login: which step it reached, whether that step
 * succeeded and, on failure, a reason code. Steps are the LoginState values 0 to 14 and reasons
 * the LoginFailReason values 0 to 2, all plain ints.
 */
package com.dorderix.busevents.contract.application;

import androidx.annotation.IntDef;
import androidx.annotation.NonNull;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;

/**
 * Indicates changes during a login attempt and response
 */
public class DriverLoginStateChanged
{
    /**
     * Source-retained, so these annotations only feed lint checks; at run time the values are
     * ordinary ints.
     */
    @IntDef({NONE, NETWORK_ERROR, LOAD_ERROR})
    @Retention(RetentionPolicy.SOURCE)
    public @interface LoginFailReason { }

    @IntDef({START_LOGIN,
            WAIT_FOR_LOGIN_CONFIRM,
            RETRIEVING_CONFIGURATIONS,
            LOADING_CONFIGURATIONS,
            RETRIEVING_FLEET,
            LOADING_FLEET,
            RETRIEVING_COMPANY_INFO,
            LOADING_COMPANY_INFO,
            RETRIEVING_DRIVER_LOG_ENTRIES,
            LOADING_DRIVER_LOG_ENTRIES,
            RETRIEVING_TRIPS,
            LOADING_TRIPS,
            RETRIEVING_MESSAGES,
            LOADING_MESSAGES,
            LOGIN_COMPLETED})
    @Retention(RetentionPolicy.SOURCE)
    public @interface LoginState { }

    public static final int NONE = 0; //no failure
    public static final int NETWORK_ERROR = 1; //network / host communication issue
    public static final int LOAD_ERROR = 2; //error while loading data

    /**
     * Steps are numbered in the order listed, alternating retrieving and loading for each kind of
     * data, from START_LOGIN at 0 to LOGIN_COMPLETED at 14. They share values with the fail
     * reasons, so NONE and START_LOGIN are both 0.
     */
    public static final int START_LOGIN = 0;
    public static final int WAIT_FOR_LOGIN_CONFIRM = 1;
    public static final int RETRIEVING_CONFIGURATIONS = 2;
    public static final int LOADING_CONFIGURATIONS = 3;
    public static final int RETRIEVING_FLEET = 4;
    public static final int LOADING_FLEET = 5;
    public static final int RETRIEVING_COMPANY_INFO = 6;
    public static final int LOADING_COMPANY_INFO = 7;
    public static final int RETRIEVING_DRIVER_LOG_ENTRIES = 8;
    public static final int LOADING_DRIVER_LOG_ENTRIES = 9;
    public static final int RETRIEVING_TRIPS = 10;
    public static final int LOADING_TRIPS = 11;
    public static final int RETRIEVING_MESSAGES = 12;
    public static final int LOADING_MESSAGES = 13;
    public static final int LOGIN_COMPLETED = 14;

    private String mDriverId;
    private int mLoginState;
    private boolean mStateSuccess;
    private int mLoginFailReason;

    /**
     * The parameters carry no LoginState or LoginFailReason annotation, so lint does not check the
     * ints passed in; a state of 15 or a reason of 3 is stored as is.
     */
    public DriverLoginStateChanged(@NonNull String driverId, int loginState, boolean successfulState, int failReason)
    {
        mDriverId = driverId;
        mLoginState = loginState;
        mStateSuccess = successfulState;
        mLoginFailReason = failReason;
    }

    /**
     * Access ID for driver whose login state changed
     * @return Driver ID of driver whose login state changed
     */
    public String getDriverId(){ return mDriverId; }
    public int getLoginState(){ return mLoginState; }
    public int getLoginFailReason() { return mLoginFailReason; }
    public boolean isStateSuccess() { return mStateSuccess; }
}
