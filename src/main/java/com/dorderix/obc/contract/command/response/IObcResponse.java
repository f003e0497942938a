package com.dorderix.obc.contract.command.response;

import androidx.annotation.IntDef;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;

/**
 * A "standard" model of an OBC response -- standard meaning that this
 * model will accommodate the structure of MOST commands
 *
 * Put another way, this model is the typical command/response pair, where the
 * response is a return code plus some additional response/payload bytes
 *
 */
public interface IObcResponse extends IObcSimpleResponse {

    /** Success case return from this command */
    int DRIVER_AUTH_RESULT_SUCCESS = 0;

    /** Error reported when an invalid Driver ID is provided */
    int DRIVER_AUTH_RESULT_DRIVER_INVALID = 1;

    /** Error reported when an invalid Company ID is provided */
    int DRIVER_AUTH_RESULT_COMPANY_INVALID = 2;

    /** Error reported when Driver ID and Company ID combination are invalid */
    int DRIVER_AUTH_RESULT_CREDENTIALS_INVALID = 3;

    /** Error reported when the Vehicle ID is not permitted to be used */
    int DRIVER_AUTH_RESULT_VEHICLE_NOT_AUTHORIZED = 4;

    /** Error reported when an attempt is made for a driver to sign in using an inactive ID */
    int DRIVER_AUTH_RESULT_DRIVER_INACTIVE = 5;

    /** Error reported when HTTP authentication fails, eg. due to connectivity loss */
    int DRIVER_AUTH_RESULT_HTTP_CONNECTIVITY_FAILURE = 6;

    /** Error reported when any other type of error occurs */
    int DRIVER_AUTH_RESULT_ERROR = -1;

    /**
     * SUCCESS is 0 and the catch-all error is -1; the positive codes name each specific failure.
     */
    @Retention(RetentionPolicy.SOURCE)
    @IntDef({
            DRIVER_AUTH_RESULT_SUCCESS,
            DRIVER_AUTH_RESULT_DRIVER_INVALID,
            DRIVER_AUTH_RESULT_COMPANY_INVALID,
            DRIVER_AUTH_RESULT_CREDENTIALS_INVALID,
            DRIVER_AUTH_RESULT_VEHICLE_NOT_AUTHORIZED,
            DRIVER_AUTH_RESULT_DRIVER_INACTIVE,
            DRIVER_AUTH_RESULT_HTTP_CONNECTIVITY_FAILURE,
            DRIVER_AUTH_RESULT_ERROR
    })
    @interface DriverAuthorizationResultType {}


    /** Success case return from this command */
    int RECONNECT_RESULT_SUCCESS = 0;

    /** Error reported when the credentials are unknown */
    int RECONNECT_RESULT_UNKNOWN_CREDENTIALS = 1;

    /** Error reported when the Bluetooth channel fails */
    int RECONNECT_RESULT_BLUETOOTH_CHANNEL_ERROR = 2;

    /** Error reported when the hotspot channel fails */
    int RECONNECT_RESULT_HOTSPOT_CHANNEL_ERROR = 3;

    /** Error reported when any other type of error occurs */
    int RECONNECT_RESULT_GENERAL_ERROR = -1;

    /**
     * These values overlap with the DRIVER_AUTH_RESULT values, so a code only means something
     * together with the command that produced it.
     */
    @Retention(RetentionPolicy.SOURCE)
    @IntDef({
            RECONNECT_RESULT_SUCCESS,
            RECONNECT_RESULT_UNKNOWN_CREDENTIALS,
            RECONNECT_RESULT_BLUETOOTH_CHANNEL_ERROR,
            RECONNECT_RESULT_HOTSPOT_CHANNEL_ERROR,
            RECONNECT_RESULT_GENERAL_ERROR
    })
    @interface ReconnectResultType {}


    /** This may return a "payload" after the return code if necessary */
    byte[] getResponsePayload();

    /** Header size of this response type */
    int RESPONSE_HEADER_SIZE = 3;
}
