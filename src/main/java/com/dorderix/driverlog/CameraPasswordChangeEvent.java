/*
 * A driver log entry recording a camera password change for a vehicle and a camera. It holds the
 * old and current passwords, the driver id and a status byte. Only the outgoing direction has a
 * body: bodyToBytes writes these fields, and the two read hooks leave them untouched.
 */
package com.dorderix.driverlog;

import com.dorderix.container.Container;
import com.dorderix.driverlog.contract.ICameraPasswordChangeEvent;
import com.dorderix.stream.contract.ITransactionStream;
import com.dorderix.utility.datetime.DTDateTime;

public class CameraPasswordChangeEvent extends DriverLogEntry implements ICameraPasswordChangeEvent
{
    private long mVehicleSid;
    private long mCameraSid;
    private String mDriverId;
    private String mOldPassword;
    private String mCurrentPassword;
    private byte mStatusCode;

    public CameraPasswordChangeEvent()
    {
        // The no-argument form sets the same event type as the full constructor and leaves every
        // field at its default, with zero SIDs and null strings.
        setEventType(104);
    }

    public CameraPasswordChangeEvent(DTDateTime dateTime, long vehicleSid, long cameraSid, String driverId, String oldPassword, String currentPassword, byte statusCode)
    {
        // The driver id goes both to the base entry and to mDriverId, which bodyToBytes writes.
        super(dateTime, driverId);
        setEventType(104);

        mVehicleSid = vehicleSid;
        mCameraSid = cameraSid;
        mDriverId = driverId;
        mOldPassword = oldPassword;
        mCurrentPassword = currentPassword;
        mStatusCode = statusCode;
    }

    @Override
    public byte[] bodyToBytes()
    {
        // Body layout, in order: vehicle SID, camera SID, driver id, old password, current
        // password, status code. Any reader must consume the same order and types.
        ITransactionStream stream = Container.getInstance().resolve(ITransactionStream.class, true);
        stream.appendLong(mVehicleSid);
        stream.appendLong(mCameraSid);
        stream.appendString(mDriverId);
        stream.appendString(mOldPassword);
        stream.appendString(mCurrentPassword);
        stream.appendByte(mStatusCode);

        return stream.toByteArray();
    }

    @Override
    public void bodyFromHostBytes(ITransactionStream parser)
    {
        // There is no body from host, so this is a no-op for this subclass
    }

    @Override
    public void bodyFromLocalBytes(ITransactionStream parser)
    {
        // There is no body from local, so this is a no-op for this subclass
    }

    @Override
    public long getVehicleSid()
    {
        return mVehicleSid;
    }

    @Override
    public long getCameraSid()
    {
        return mCameraSid;
    }

    @Override
    public String getOldPassword()
    {
        return mOldPassword;
    }

    @Override
    public String getCurrentPassword()
    {
        return mCurrentPassword;
    }

    @Override
    public byte getStatusCode()
    {
        return mStatusCode;
    }
}
