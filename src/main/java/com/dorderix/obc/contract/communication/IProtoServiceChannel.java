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
    boolean sendBytes(byte[] bytes);

    /**
     * Sends the request and reads the response
     * @param onSuccessCallback: function that reads and processes the response
     * @param onErrorCallback: function that produces the result when no response was processed
     * @param captureOBCDiagnostics: whether the connection is counted in the connection stats
     * @param forceClose: whether to force the close after the exchange
     */
    <R1> R1 sendAndReceiveBytes(byte[] request,
                                IFunction0<R1> onSuccessCallback,
                                IFunction0<R1> onErrorCallback,
                                boolean captureOBCDiagnostics,
                                boolean forceClose);

    /** How many times we allow a command to fail */
    int MAX_COMMAND_FAILURES = 3;
}
