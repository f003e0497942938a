package com.dorderix.obc.command.command;

import com.dorderix.obc.command.response.AvlAndEventsResponse;
import com.dorderix.obc.contract.ObcConstants;
import com.dorderix.obc.contract.command.command.IObcEventsCommand;
import com.dorderix.obc.contract.command.response.IObcEventsResponse;
import com.dorderix.utility.BitConverter;

/**
 * XDREQ:  Get the latest AVL and event history
 */
public class AvlAndEventsCommand extends ObcCommand implements IObcEventsCommand {

    /**
     * Same 6-byte layout as the other XDREQ commands: type, 4-byte count, trailing 1.
     */
    private static final int PAYLOAD_LENGTH = 6;


    public AvlAndEventsCommand() {
        super("XDREQ");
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
        result[index++] = (byte) ObcConstants.ObcDataRequestType.AVLS.value();
        // The count is fixed at 1, so only the latest record is requested.
        BitConverter.getBytes4(1).copyTo(result, index);

        index += 4;
        result[index] = 1;
        return result;
    }


    /**
     * Returns AvlAndEventsResponse which can be used to extract event objects.
     *
     * @param status the status returned from the command.
     * @param obcDeviceId the id of the OBC device the events come from.
     * @return AvlAndEventsResponse.
     */
    @Override
    public IObcEventsResponse processResponse(int status, String obcDeviceId) {
        return new AvlAndEventsResponse(status, obcDeviceId);
    }
}
