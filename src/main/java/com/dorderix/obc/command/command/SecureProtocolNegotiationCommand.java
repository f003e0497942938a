package com.dorderix.obc.command.command;

import com.dorderix.obc.command.response.SecureProtocolNegotiationResponse;
import com.dorderix.obc.contract.command.command.IObcExtendedCommand;
import com.dorderix.utility.BitConverter;
import com.dorderix.utility.TempBytes;

/**
 * This class implements the logic for preparing a SCNEG command which is sent to the Obc Hotspot.
 * a SCNEG command specifies the highest protocol level this build is able to handle in
 * achieving a secure communication between the Obc device and the application.
 */
public class SecureProtocolNegotiationCommand extends ObcCommand implements IObcExtendedCommand {

    /**
     * This level is sent as a two-byte value, which is the entire SCNEG payload.
     */
    private static final int SUPPORTED_PROTOCOL_LEVEL = 5;

    public SecureProtocolNegotiationCommand() {
        super("SCNEG");
    }

    @Override
    protected byte[] getCommandPayload() {
        TempBytes payload = BitConverter.getBytes2(SUPPORTED_PROTOCOL_LEVEL);

        return payload.getBytes();
    }

    /**
     * This simply defers to the shared assembly in the base class.
     */
    @Override
    public byte[] toByteArray() {
        return super.toByteArray();
    }

    @Override
    public SecureProtocolNegotiationResponse processResponse(int result, byte[] message) {
        return new SecureProtocolNegotiationResponse(result, message);
    }
}
