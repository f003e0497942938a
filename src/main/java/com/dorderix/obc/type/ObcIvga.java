/*
 * Represents an IVGA telematics device reached at a Bluetooth address, with all channel work going
 * through one ProtoServiceChannel built in the constructor. Continuous-mode settings and queries
 * are passed straight to that channel. The device id is the Bluetooth address, and isReady returns
 * true on every call.
 */
package com.dorderix.obc.type;

import android.content.Context;

import com.dorderix.obc.communication.protoservice.ProtoServiceChannel;
import com.dorderix.obc.contract.communication.ICommunicationChannel;
import com.dorderix.obc.contract.type.IObc;

/**
 * OBC class that encapsulates all the specifics about an IVGA device. This includes the
 * channel configurations for IVGA specific vehicle-related channel.
 */
public class ObcIvga extends Obc
{
    private static final String IVGA_VEHICLE_DATA_CHANNEL_NAME = "IVGA_VEHICLE_DATA_CHANNEL";
    private static final byte IVGA_VEHICLE_DATA_CHANNEL_ID = 0;
    private static final int IVGA_APP_ID = 1;
    private static final int XRS_APP_ID = 4;

    /**
     * Timeout the no-argument waitForLock hands to the inherited waitForLock(long) overload.
     */
    private static final long LOCK_WAIT_TIME = 10000;

    private final String mBluetoothAddress;
    private final ProtoServiceChannel mDataChannel;

    /**
     * Creates ObcIvga with a specified blue-tooth address
     */
    public ObcIvga(Context context, String bluetoothAddress)
    {
        mBluetoothAddress = bluetoothAddress;
        // App ids, channel id and channel name are fixed constants, so the only values that differ
        // between instances are the context and the Bluetooth address.
        mDataChannel = new ProtoServiceChannel(
                context,
                XRS_APP_ID,
                IVGA_APP_ID,
                IVGA_VEHICLE_DATA_CHANNEL_ID,
                IVGA_VEHICLE_DATA_CHANNEL_NAME,
                bluetoothAddress);
    }

    @Override
    public void setIsContinuousModeSupported(boolean value)
    {
        mDataChannel.setIsContinuousModeSupported(value);
    }

    @Override
    public boolean isContinuousModeSupported()
    {
        return mDataChannel.isContinuousModeSupported();
    }

    @Override
    public boolean isInContinuousMode()
    {
        return mDataChannel.isInContinuousMode();
    }

    @Override
    public IObc.TelematicsDeviceType getDeviceType()
    {
        return IObc.TelematicsDeviceType.IVGA;
    }

    @Override
    public String getDeviceId()
    {
        // Two instances built with the same address report the same device id.
        return mBluetoothAddress;
    }

    @Override
    public ICommunicationChannel getCommunicationChannel()
    {
        return mDataChannel;
    }

    @Override
    public boolean waitForLock()
    {
        return waitForLock(LOCK_WAIT_TIME);
    }

    @Override
    public boolean isReady()
    {
        return true;
    }
}
