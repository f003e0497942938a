/*
 * Sends a driver logon or logoff notice under record type 107 and API version 1, with a body of
 * one option byte and one string. The two sending constructors differ only in the header: one
 * takes the Bluetooth address, the other a machine id.
 */
package com.pelrarel.ignition.http.request;

import com.dorderix.stream.contract.ITransactionStream;
import com.dorderix.utility.StreamByteBuffer;

/**
 * LogoutRequest is a class to send to Host, it send in few cases:
 * 1. When driver logout
 * 2. When driver login
 */
public class LogoutRequest extends HttpRequest
{
    public static final int RECORD_TYPE = 107;
    public static final int API_VERSION = 1;
    // 1 for logging off a driver, 0 for logging on a driver
    protected int mOption;

    protected String mDriverId;

    public LogoutRequest(byte[] byteArray)
    {
        super(byteArray);
    }

    public LogoutRequest(final String messageId, final String companyId, final String deviceId, final String driverId,
                         final long vehicleId, final boolean isLogon, final String logEmailList)
    {
        super(messageId, companyId, deviceId, driverId, vehicleId, RECORD_TYPE, API_VERSION);
        // 0x0 when isLogon is true, 0x1 otherwise, matching the field comment.
        mOption = isLogon ? 0x0 : 0x1;
        // The logEmailList argument is what the body carries as mDriverId.
        mDriverId = logEmailList;
    }

    public LogoutRequest(final long machineId, final String messageId, final String companyId, final String deviceId, final String driverId,
                         final long vehicleId, final boolean isLogon, final String logEmailList)
    {
        super(machineId, messageId, companyId, deviceId, driverId, vehicleId, RECORD_TYPE, API_VERSION);
        mOption = isLogon ? 0x0 : 0x1;
        mDriverId = logEmailList;
    }

    @Override
    public byte[] bodyToBytes()
    {
        StreamByteBuffer streamByteBuffer = new StreamByteBuffer();
        // Option first, then the string; readBodyContent reads them back in this order.
        streamByteBuffer.appendByte(mOption);
        streamByteBuffer.appendString(mDriverId);

        return streamByteBuffer.toByteArray();
    }

    public int getOption()
    {
        return mOption;
    }

    public String getDriverId()
    {
        return mDriverId;
    }

    @Override
    public String bodyToString()
    {
        StringBuilder bodyBuilder = new StringBuilder();
        bodyBuilder.append("mOption=").append(mOption);
        bodyBuilder.append("|mDriverId=").append(mDriverId);
        return bodyBuilder.toString();
    }

    @Override
    public void readBodyContent(ITransactionStream streamResult)
    {
        // The byte read widens to int, so the written values 0 and 1 come back unchanged.
        mOption = streamResult.readByte();
        mDriverId = streamResult.readString();
    }
}
