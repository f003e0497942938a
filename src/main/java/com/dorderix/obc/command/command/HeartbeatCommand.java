package com.dorderix.obc.command.command;

import com.dorderix.obc.command.response.HeartbeatResponse;
import com.dorderix.obc.contract.command.command.IObcExtendedCommand;
import com.dorderix.utility.BitConverter;
import com.dorderix.utility.BluetoothUtils;

/**
 * HEART: Connectivity and Status Monitoring
 */
public class HeartbeatCommand extends ObcCommand implements
        IObcExtendedCommand {

    /** The device address to use for the device to connect. */
    private final String mObcWifiMacAddress;

    /**
     * Constructor.
     */
    public HeartbeatCommand(String obcWifiMacAddress) {
        super("HEART");
        // The address is normalized with the Bluetooth helper before sending, so the normalized
        // form is what goes into the payload text.
        mObcWifiMacAddress = BluetoothUtils.normalizeBtAddressForConnection(obcWifiMacAddress);
    }


    /**
     * Gets the obc command payload.
     *
     * @return the payload.
     */
    @Override
    protected byte[] getCommandPayload() {
        return BitConverter.getBytes(mObcWifiMacAddress).getBytes();
    }


    /**
     * Returns HeartbeatResponse.
     *
     * @param status the status returned from the command.
     * @param text the entity payload returned from the command.
     * @return HeartbeatResponse.
     */
    @Override
    public HeartbeatResponse processResponse(int status, byte[] text) {
        return new HeartbeatResponse(status, text);
    }
}
