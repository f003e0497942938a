package com.dorderix.obc.contract.command.response;

/**
 * This represents an OBC response that is only a simple response code
 *
 */
public interface IObcSimpleResponse {

    /**
     * Negative codes are produced on this side and not by the OBC; HEADER_TOO_SHORT and
     * RESPONSE_PAYLOAD_TOO_SHORT are both -1.
     */
    byte ERROR_BLUETOOTH_EXCEPTION = -2;
    byte HEADER_TOO_SHORT = -1;
    byte SUCCESS = 0;
    byte RESPONSE_PAYLOAD_TOO_SHORT = -1;

    /** This is the return code from the OBC protocol implementation.  These values
     * can be found as constant values in the associated command class
     */
    int getResponseCode();

    /** Convenience header size counting the response code */
    int RESPONSE_HEADER_SIZE = 1;
}
