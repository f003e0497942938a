/*
 * Signals a failed OBC authentication step and carries two details for callers: an
 * AuthenticationFailureReason saying which step failed, and the OBC's numeric result code. The
 * one-argument constructor covers the case where no OBC response arrived. It passes
 * GENERIC_ERROR_RESULT_CODE (-1) to the two-argument constructor, so both fields are set exactly
 * once in one place.
 */
package com.dorderix.obc.contract;

import com.dorderix.common.contract.exception.IgnitionException;

public class ObcAuthenticationException extends IgnitionException
{
    /*
     * Result code used in the situation that an OBC response was not received.
     */
    public static final int GENERIC_ERROR_RESULT_CODE = -1;

    private final AuthenticationFailureReason mAuthenticationFailureReason;
    private final int mResponseResultCode; // Result code returned by the OBC

    public ObcAuthenticationException(AuthenticationFailureReason reason)
    {
        // Delegating keeps a single initialisation path; getResponseResultCode() then returns -1
        // for every exception built without an OBC response.
        this(reason, GENERIC_ERROR_RESULT_CODE);
    }

    public ObcAuthenticationException(AuthenticationFailureReason reason, int responseResultCode)
    {
        // The reason's enum name is concatenated into the message, e.g. "OBC Authentication failed
        // for reason DRIVER_INVALID_CREDENTIALS"; a null reason gives "... reason null" rather
        // than throwing.
        super("OBC Authentication failed for reason " + reason);
        mAuthenticationFailureReason = reason;
        mResponseResultCode = responseResultCode;
    }

    public AuthenticationFailureReason getAuthenticationFailureReason()
    {
        return mAuthenticationFailureReason;
    }

    public int getResponseResultCode()
    {
        return mResponseResultCode;
    }

    /**
     * Each value names the stage that failed, from transport connection through protocol
     * negotiation to device and driver checks.
     */
    public enum AuthenticationFailureReason
    {
        SECURE_PROTOCOL_NEGOTIATION_FAILED,
        DEVICE_AUTHENTICATION_FAILED,
        DRIVER_AUTHENTICATION_FAILED,
        DRIVER_INVALID_DRIVER_ID,
        DRIVER_INVALID_COMPANY,
        DRIVER_INVALID_CREDENTIALS,
        DRIVER_VEHICLE_NOT_AUTHORIZED,
        DRIVER_INACTIVE_DRIVER,
        DISCONNECT_FAILED,
        RECONNECT_FAILED,
        WIFI_CONNECTION_FAILED,
        BLUETOOTH_DATA_CONNECTION_FAILED,
        BLUETOOTH_AUTHENTICATION_CONNECTION_FAILED,
        BLUETOOTH_MONITOR_CONNECTION_FAILED,
        OBC_INSTANCE_NULL,
        SET_CONTINUOUS_MODE_FAILED,
        OBC_COMMAND_FAILED,
        LOCK_OBC_TIMEOUT_FAILED,
        SECURE_PROTOCOL_AUTH_NEGOTIATION_FAILED,
        SET_CONTINUOUS_MODE_FAILED_RECONNECT
    }
}
