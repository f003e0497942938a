/*
 * Defines the integer result codes for Ignition web service requests and turns them into
 * user-facing text. The codes cover outcomes the server reports, problems found while reading a
 * response such as a CRC mismatch, and two sentinels: ERR_NO_RESPONSE (-1) and ERR_BAD_RESPONSE
 * (255). errorMessage and getErrorMessageByResponseCode look up Android string resources through
 * IgnitionApp.getContext(), so the application context must be available when they run.
 * isErrorRejectable is a plain switch over a fixed subset of the codes.
 */
package com.pelrarel.ignition.common.http;

import com.pelrarel.ignition.IgnitionApp;
import com.pelrarel.xrsmainlibs.R;

/**
 * Ignition HTTP request error codes returned by the server for web
 * service requests.
 */
public class HttpIgnitionErrors
{
    /**
     * HttpIgnitionResults.isServerSuccess treats only this value as success; every other value,
     * including -1 and 255, counts as a failure.
     */
    public static final int ERR_SUCCESS = 0;
    public static final int ERR_GENERAL = 1;
    public static final int ERR_SERVERSIDE = 2; // Issues related to server side
    public static final int ERR_DEVICE_NOREG = 3;
    public static final int ERR_DEVICE_BLOCK = 4; // The device ID has been blocked
    public static final int ERR_KEY_BAD = 5;
    public static final int ERR_MESSAGE_BAD = 6; // Couldn't decode message

    public static final int ERR_VERSION_BAD = 7;

    public static final int ERR_SYNTAX_BAD = 8;
    public static final int ERR_PARAM_MISSING = 9;
    public static final int ERR_SERVICE_BAD = 10; // Service ID not recognized
    public static final int ERR_DATA_REJECTED = 11;

    public static final int ERR_SERVER_RESPONSE_OUT_OF_RANGE = 12;

    public static final int ERR_RESPONSE_PARSING_EXCEPTION = 13;

    public static final int ERR_NULL_RESPONSE_RESULT = 14;
    public static final int ERR_INVALID_NUM_OF_RESULT_TABLES = 15;

    public static final int ERR_INVALID_NUM_OF_RESULT_ROWS = 16;

    public static final int ERR_PARAMETER_OUT_OF_RANGE = 17;
    public static final int ERR_SYSTEM_BUSY = 18; // System is busy, try later
    public static final int ERR_DB_TIMEOUT = 19; // Database timeout
    public static final int ERR_EMPTY_MSG_RECEIVED = 20; // Received empty string from server
    public static final int ERR_EMPTY_RESPONSE = 21; // Received empty response from server
    /**
     * HttpIgnitionResults.parseResponse sets this when the trailing CRC line is positive and
     * differs from Crc32 of the rest of the response; body, code and message extraction are then
     * skipped.
     */
    public static final int ERR_CRC_MISMATCH = 22; // Wrong CRC
    public static final int ERR_MAINTENANCE_TRY_LATER = 23; // Maintenance time

    /**
     * Numbering jumps from 23 to 30. Each constant used as a case label in errorMessage or
     * isErrorRejectable needs a distinct value, because duplicate case labels in one switch do not
     * compile.
     */
    public static final int ERR_USER_NOT_FOUND = 30;
    public static final int ERR_USER_NOT_LOGGED = 31;
    public static final int ERR_USER_ALREADY_LOGGED = 32;
    public static final int ERR_USER_CANNOT_LOGIN = 33;
    public static final int ERR_REQUEST_BAD = 34;
    public static final int ERR_EVENTS_NOT_AVAIL = 35;
    /** Driver is not currently associated with the vehicle returned from Ignition */
    public static final int ERR_DRIVER_VEHICLE_ASSOC = 36;
    /** Entered PIN is invalid */
    public static final int ERR_INVALID_PIN = 37;
    public static final int ERR_UNREGISTER_PHONE_NUMBER_FOUND = 38;
    public static final int ERR_DEVICE_REGISTERED = 39;
    public static final int ERR_INVALID_PHONE_NUMBER = 40;

    /**
     * HttpIgnitionResults.clear and MobileMessage.clear start from this value, and
     * extractResponseCode returns to it when the body has no "resp=" value.
     */
    public static final int ERR_NO_RESPONSE = -1;
    /**
     * HttpIgnitionResults.extractResponseCode and MobileMessage.fromString fall back to this when
     * a "resp=" value is present but does not convert to an integer.
     */
    public static final int ERR_BAD_RESPONSE = 255;

    /**
     * Each known code has its own string resource, and every case ends in break, so the order of
     * the cases has no effect.
     */
    public static String errorMessage(int responseCode)
    {
        String message;

        switch (responseCode)
        {
        case ERR_SUCCESS:
            message = IgnitionApp.getContext().getString(R.string.http_tpm_error_success);
            break;
        case ERR_GENERAL:
            message = IgnitionApp.getContext().getString(R.string.http_tpm_error_general);
            break;
        case ERR_SERVERSIDE:
            message = IgnitionApp.getContext().getString(R.string.http_tpm_error_serverside);
            break;
        case ERR_DEVICE_NOREG:
            message = IgnitionApp.getContext().getString(R.string.http_tpm_error_device_noreg);
            break;
        case ERR_DEVICE_BLOCK:
            message = IgnitionApp.getContext().getString(R.string.http_tpm_error_device_block);
            break;
        case ERR_KEY_BAD:
            message = IgnitionApp.getContext().getString(R.string.http_tpm_error_key_bad);
            break;
        case ERR_MESSAGE_BAD:
            message = IgnitionApp.getContext().getString(R.string.http_tpm_error_message_bad);
            break;
        case ERR_VERSION_BAD:
            message = IgnitionApp.getContext().getString(R.string.http_tpm_error_version_bad);
            break;
        case ERR_SYNTAX_BAD:
            message = IgnitionApp.getContext().getString(R.string.http_tpm_error_syntax_bad);
            break;
        case ERR_PARAM_MISSING:
            message = IgnitionApp.getContext().getString(R.string.http_tpm_error_param_missing);
            break;
        case ERR_SERVICE_BAD:
            message = IgnitionApp.getContext().getString(R.string.http_tpm_error_service_bad);
            break;
        case ERR_DATA_REJECTED:
            message = IgnitionApp.getContext().getString(R.string.http_tpm_error_data_rejected);
            break;
        case ERR_SERVER_RESPONSE_OUT_OF_RANGE:
            message = IgnitionApp.getContext().getString(R.string.http_tpm_error_server_response_out_of_range);
            break;
        case ERR_RESPONSE_PARSING_EXCEPTION:
            message = IgnitionApp.getContext().getString(R.string.http_tpm_error_response_parsing_exception);
            break;
        case ERR_NULL_RESPONSE_RESULT:
            message = IgnitionApp.getContext().getString(R.string.http_tpm_error_null_response_result);
            break;
        case ERR_INVALID_NUM_OF_RESULT_TABLES:
            message = IgnitionApp.getContext().getString(R.string.http_tpm_error_invalid_num_of_result_tables);
            break;
        case ERR_INVALID_NUM_OF_RESULT_ROWS:
            message = IgnitionApp.getContext().getString(R.string.http_tpm_error_invalid_num_of_result_rows);
            break;
        case ERR_PARAMETER_OUT_OF_RANGE:
            message = IgnitionApp.getContext().getString(R.string.http_tpm_error_parameter_out_of_range);
            break;
        case ERR_SYSTEM_BUSY:
            message = IgnitionApp.getContext().getString(R.string.http_tpm_error_system_busy);
            break;
        case ERR_DB_TIMEOUT:
            message = IgnitionApp.getContext().getString(R.string.http_tpm_error_db_timeout);
            break;
        case ERR_EMPTY_MSG_RECEIVED:
            message = IgnitionApp.getContext().getString(R.string.http_tpm_error_empty_msg_received);
            break;
        case ERR_CRC_MISMATCH:
            message = IgnitionApp.getContext().getString(R.string.http_tpm_error_crc_mismatch);
            break;
        case ERR_MAINTENANCE_TRY_LATER:
            message = IgnitionApp.getContext().getString(R.string.http_tpm_error_maintenance_try_later);
            break;
        case ERR_EMPTY_RESPONSE:
            message = IgnitionApp.getContext().getString(R.string.http_tpm_error_empty_response);
            break;
        // -1 has its own message, separate from the default, so a response without a "resp=" value
        // reads differently from an unknown code.
        case ERR_NO_RESPONSE:
            message = IgnitionApp.getContext().getString(R.string.http_tpm_error_no_response);
            break;
        case ERR_BAD_RESPONSE:
            message = IgnitionApp.getContext().getString(R.string.http_tpm_error_bad_response);
            break;
        case ERR_USER_NOT_FOUND:
            message = IgnitionApp.getContext().getString(R.string.http_tpm_error_user_not_found);
            break;
        case ERR_USER_NOT_LOGGED:
            message = IgnitionApp.getContext().getString(R.string.http_tpm_error_user_not_logged);
            break;
        case ERR_USER_ALREADY_LOGGED:
            message = IgnitionApp.getContext().getString(R.string.http_tpm_error_user_already_logged);
            break;
        case ERR_USER_CANNOT_LOGIN:
            message = IgnitionApp.getContext().getString(R.string.http_tpm_error_user_cannot_login);
            break;
        case ERR_REQUEST_BAD:
            message = IgnitionApp.getContext().getString(R.string.http_tpm_error_request_bad);
            break;
        case ERR_EVENTS_NOT_AVAIL:
            message = IgnitionApp.getContext().getString(R.string.http_tpm_error_events_not_avail);
            break;
        case ERR_DRIVER_VEHICLE_ASSOC:
            message = IgnitionApp.getContext().getString(R.string.http_tpm_error_driver_vehicle_assoc);
            break;
        default:
            // Codes without a case reach this branch, including ERR_INVALID_PIN (37) through
            // ERR_INVALID_PHONE_NUMBER (40) and any unlisted number. It formats the code into the
            // generic message, so 38 yields the default text with "38" inserted.
            message = IgnitionApp.getContext().getString(R.string.http_tpm_error_default, String.valueOf(responseCode));
            break;
        }

        return message;
    }

    /**
     * Returns the message for an HTTP response code (404, 503, etc.), or the
     * network unavailable message for a network error (-2).
     *
     * @param responseCode HTTP response code.
     * @return Error message.
     */
    public static String getErrorMessageByResponseCode(int responseCode)
    {
        String errorMessage;
        // Only -2 selects the network text. Every other value, including 0 and 200, produces the
        // service-unavailable text with the number formatted in, so 503 gives that message with
        // 503 in it.
        if (responseCode != -2)
        {
            //Service Unavailable
            errorMessage = IgnitionApp.getContext().getString(R.string.service_unavailable_message, responseCode);
        }
        else
        {
            //Network Unavailable
            errorMessage = IgnitionApp.getContext().getString(R.string.network_unavailable_message);
        }
        return errorMessage;
    }

    /**
     * Returns true only for the eight codes listed as cases, which fall through to a single
     * return. Every other code returns false, including ERR_SUCCESS, ERR_NO_RESPONSE,
     * ERR_BAD_RESPONSE and ERR_INVALID_PIN.
     */
    public static boolean isErrorRejectable(int responseCode)
    {
        switch(responseCode)
        {
        case ERR_MESSAGE_BAD:
        case ERR_VERSION_BAD:
        case ERR_SYNTAX_BAD:
        case ERR_PARAM_MISSING:
        case ERR_SERVICE_BAD:
        case ERR_DATA_REJECTED:
        case ERR_REQUEST_BAD:
        case ERR_DRIVER_VEHICLE_ASSOC:
            return true;
        default:
            return false;
        }
    }
}
