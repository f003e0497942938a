package com.dorderix.obc.command.command;

import com.dorderix.obc.command.response.DiscontinueCommunicationsResponse;
import com.dorderix.obc.contract.command.command.IObcExtendedCommand;
import com.dorderix.utility.BitConverter;
import com.dorderix.utility.NumberUtils;

/**
 * DISCT: Discontinue Communications
 */
public class DiscontinueCommunicationsCommand extends ObcCommand implements IObcExtendedCommand {
    /**
     * These are bit positions, not masks: bit 0 (value 1) is Wi-Fi and bit 1 (value 2) is
     * Bluetooth.
     */
    public static final int BIT_DISCONNECT_WIFI = 0;
    public static final int BIT_DISCONNECT_BLUETOOTH = 1;


    private final int mDisconnectType;


    /**
     * Constructor.
     *
     * @param disconnectType the communication type.
     */
    public DiscontinueCommunicationsCommand(int disconnectType) {
        super("DISCT");
        mDisconnectType = disconnectType;
    }


    /**
     * Gets the obc command payload.
     *
     * @return the payload.
     */
    @Override
    protected byte[] getCommandPayload() {
        // The whole bit field is sent as 2 bytes, so only the low 16 bits of the type reach the
        // device.
        return BitConverter.getBytes2(mDisconnectType).getBytes();
    }


    /**
     * Returns DiscontinueCommunicationsResponse.
     *
     * @param status the status returned from the command.
     * @param text the entity payload returned from the command.
     * @return DiscontinueCommunicationsResponse.
     */
    @Override
    public DiscontinueCommunicationsResponse processResponse(int status, byte[] text) {
        return new DiscontinueCommunicationsResponse(status, text);
    }


    /**
     * Returns the disconnect type.
     *
     * @return the disconnect type.
     */
    public String getDisconnectTypeAsString() {
        // A value of 3 gives "[Wi-Fi][Bluetooth]", and a value with neither bit set gives an empty
        // string.
        String result = NumberUtils.isBitSet(mDisconnectType, BIT_DISCONNECT_WIFI)
                ? "[Wi-Fi]"
                : "";
        result += NumberUtils.isBitSet(mDisconnectType, BIT_DISCONNECT_BLUETOOTH)
                ? "[Bluetooth]"
                : "";

        return result;
    }
}
