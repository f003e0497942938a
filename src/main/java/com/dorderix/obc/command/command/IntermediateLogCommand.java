package com.dorderix.obc.command.command;

import com.dorderix.obc.command.response.IntermediateLogResponse;
import com.dorderix.obc.contract.command.command.IObcExtendedCommand;
import com.dorderix.utility.BitConverter;
import com.dorderix.utility.datetime.DTDateTime;

/** XILOG */
public class IntermediateLogCommand extends ObcCommand implements IObcExtendedCommand {

    /**
     * Constructor.
     */
    public IntermediateLogCommand(DTDateTime timeStamp) {
        super("XILOG");
        mTimeStamp = timeStamp;
    }

    /**
     * Gets the obc command payload.
     *
     * @return the payload.
     */
    @Override
    protected byte[] getCommandPayload() {
        // 6 bytes: 3 for time and 3 for date. The timestamp's encoding must fit this buffer or
        // copyTo will overflow.
        int payloadSize = MSG_GPS_TIME_BYTES_LENGTH + MSG_GPS_DATE_BYTES_LENGTH;
        byte[] result = new byte[payloadSize];
        BitConverter.getBytes(mTimeStamp).copyTo(result, 0);

        return result;
    }

    /**
     * Returns IntermediateLogResponse.
     *
     * @param status the status returned from the command.
     * @param text the entity payload returned from the command.
     * @return IntermediateLogResponse.
     */
    @Override
    public IntermediateLogResponse processResponse(int status, byte[] text) {
        return new IntermediateLogResponse(status, text);
    }

    private static final int MSG_GPS_TIME_BYTES_LENGTH = 3;
    private static final int MSG_GPS_DATE_BYTES_LENGTH = 3;

    final DTDateTime mTimeStamp;
}
