package com.dorderix.obc.contract.communication;

import com.dorderix.utility.contract.func.IFunction0;

public interface IProtoServiceChannel {
    /**
     * A reduced form of IBluetoothChannel with no write timeout and no backoff handling.
     */
    void setIsContinuousModeSupported(boolean isSupported);

    boolean isInContinuousMode();

    boolean isContinuousModeSupported();

    /**
     * Reads bytes into the given array
     * @param sizeToRead number of bytes to read
     */
    int readBytes(byte[] byteArray, int sizeToRead);

    /** Returns the read timeout in ms */
    int getReadTimeout();

    /** Sets the read timeout in ms */
    void setReadTimeout(int readTimeout);

    /**
     * Only writes the bytes and reads nothing back; the parameter holds the outgoing request.
     */
    boolean sendBytes(byte[] expectedResponse);

    /**
     * Sends the request and reads the response
     * @param onErrorAction: function to execute when a failure has just occurred
     * @param onFailureAction: function to execute when MAX_COMMAND_FAILURES have been reached
     * @param isAuthRequired: determines whether authentication is expected
     */
    <R1> R1 sendAndReceiveBytes(byte[] request,
                                IFunction0<R1> onErrorAction,
                                IFunction0<R1> onFailureAction,
                                boolean isAuthRequired,
                                boolean isReview2Expected);

    /** How many times we allow a command to fail */
    int MAX_COMMAND_FAILURES = 3;
}
