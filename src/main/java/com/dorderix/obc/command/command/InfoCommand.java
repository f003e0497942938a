package com.dorderix.obc.command.command;

import com.dorderix.obc.command.response.InfoResponse;
import com.dorderix.obc.contract.command.command.IObcExtendedCommand;
import com.dorderix.utility.BitConverter;

/**
 * XINFO: Identification
 */
public class InfoCommand extends ObcCommand implements IObcExtendedCommand {

    private static final int PAYLOAD_LENGTH = 4;

    /**
     * The flags are sent as a 2-byte value followed by 2 reserved zero bytes, filling the 4-byte
     * payload.
     */
    private static final int INFO_FLAGS = 27;
    private static final int INFO_FLAGS_LENGTH = 2;
    private static final int RESERVED_SPACE = 0;


    /**
     * Constructor.
     */
    public InfoCommand() {
        super("XINFO");
    }


    /**
     * Gets the obc command payload.
     *
     * @return the payload.
     */
    @Override
    protected byte[] getCommandPayload() {
        byte[] result = new byte[PAYLOAD_LENGTH];

        int index = 0;
        BitConverter.getBytes2(INFO_FLAGS).copyTo(result, index);

        index += INFO_FLAGS_LENGTH;
        BitConverter.getBytes2(RESERVED_SPACE).copyTo(result, index);

        return result;
    }


    /**
     * Returns InfoResponse.
     *
     * @param status the status returned from the command.
     * @param text the entity payload returned from the command.
     * @return InfoResponse.
     */
    @Override
    public InfoResponse processResponse(int status, byte[] text) {
        return new InfoResponse(status, text);
    }
}
