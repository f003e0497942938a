package com.dorderix.obc.type;

import android.content.Context;

import com.dorderix.obc.communication.bluetooth.BluetoothChannel;
import com.dorderix.obc.contract.communication.ICommunicationChannel;
import com.dorderix.obc.contract.type.IObc;

/*** This class has a blue tooth connection to an XRS relay device.    */
public class ObcRelay extends Obc
{
    private static final String LOG_TAG = "ObcRelay";   // Log tag.
    private static final long LOCK_WAIT_TIME = 10000;
    private final String mBluetoothAddress;
    private final BluetoothChannel mDataChannel;

    /*** Creates ObcRelay with a specified blue-tooth address.   */
    public ObcRelay(Context context, String bluetoothAddress)
    {
        mBluetoothAddress = bluetoothAddress;
        // This UUID is the standard Bluetooth Serial Port Profile UUID, so the relay is reached
        // over an RFCOMM serial link.
        mDataChannel = new BluetoothChannel(context, "00001101-0000-1000-8000-00805f9b34fb", bluetoothAddress, false);
        // The relay channel starts with continuous mode off. Callers can switch it on later
        // through setIsContinuousModeSupported.
        mDataChannel.setIsContinuousModeSupported(false);
        // Any IO error drops the connection, so the next attempt reconnects from scratch instead
        // of reusing a broken socket.
        mDataChannel.setForceDisconnectOnIOExceptions(true);

        // How long to wait before retrying the channel connection (1 second).
        mDataChannel.setConnectRetryTimeoutMs(1000L);
        // Two rapid resets in a row are treated as a reset condition by the channel.
        mDataChannel.setRapidResetDetectionCount(2);
    }

    @Override
    public ICommunicationChannel getCommunicationChannel()
    {
        return mDataChannel;
    }

    @Override
    public void reEnableCommunication()
    {
        // This acts on the Bluetooth adapter as a whole, not just on this relay's channel.
        BluetoothChannel.reEnableBluetooth();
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
    public void cleanup()
    {
        mDataChannel.cleanup();
    }

    /*** Gets the relay device type of OBC. */
    @Override
    public IObc.TelematicsDeviceType getDeviceType()
    {
        return IObc.TelematicsDeviceType.XRSRelay;
    }

    @Override
    public String getDeviceId()
    {
        return mBluetoothAddress;
    }

    /*** Waits for the channel lock.   */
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
