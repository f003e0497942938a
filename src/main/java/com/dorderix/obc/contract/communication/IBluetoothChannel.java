package com.dorderix.obc.contract.communication;

import com.dorderix.utility.contract.func.IFunction0;

public interface IBluetoothChannel {
    /**
     * Set from the configuration; isInContinuousMode reports the mode in use at the moment.
     */
    void setIsContinuousModeSupported(boolean isSupported);

    boolean isInContinuousMode();

    boolean isContinuousModeSupported();

    /**
     * Reads bytes into the given array
     * @param sizeToRead number of bytes to read
     */
    int readBytes(byte[] byteArray, int sizeToRead);

    /**
     * While the backoff is active, connection attempts are held off; btRapidResetBackoffReset
     * clears it.
     */
    boolean isRapidResetBackoffActive();

    /** Returns the read timeout in ms */
    int getReadTimeout();

    /** Sets the read timeout in ms */
    void setReadTimeout(int readTimeout);

    /** Returns the write timeout in ms */
    int getWriteTimeout();

    /** Sets the write timeout in ms */
    void setWriteTimeout(int writeTimeout);

    /**
     * Only writes the bytes and reads nothing back; the parameter holds the outgoing request.
     */
    boolean sendBytes(byte[] bytes);

    /**
     * Sends the given bytes and reads the response
     * @param onSuccessCallback: function that reads and processes the response
     * @param onErrorCallback: function that produces the result when no response was processed
     * @param incrementUsageCount: whether the connection is counted in the connection stats
     * @param forceClose: whether to force the close after the exchange
     */
    <R1> R1 sendAndReceiveBytes(byte[] bytes,
                                IFunction0<R1> onSuccessCallback,
                                IFunction0<R1> onErrorCallback,
                                boolean incrementUsageCount,
                                boolean forceClose);

    /**
     * Clears the rapid reset backoff state.
     */
    void btRapidResetBackoffReset();

    /**
     * Holds the last failure so a caller can inspect it after a null or error result.
     */
    Exception getLastException();

    /** How many times we allow a command to fail */
    int MAX_COMMAND_FAILURES = 3;

    /**
     * These UUIDs differ only in their first group, which selects the monitor, data or
     * authentication channel.
     */
    String MONITOR_UUID = "20001101-0000-1000-8000-00805f9b34fb";
    String DATA_UUID = "00001101-0000-1000-8000-00805f9b34fb";
    String AUTHENTICATION_UUID = "10001101-0000-1000-8000-00805f9b34fb";
}
