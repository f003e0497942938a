package com.dorderix.obc.command.command;

import com.dorderix.obc.command.response.AllEventsResponse;
import com.dorderix.obc.contract.ObcConstants;
import com.dorderix.obc.contract.command.command.IObcEventsCommand;
import com.dorderix.obc.contract.command.response.IObcEventsResponse;
import com.dorderix.utility.BitConverter;

/**
 * XDREQ: Fetch all event history.
 */
public class AllEventsCommand extends ObcCommand implements IObcEventsCommand {

    /**
     * Layout: 1 byte request type, 4 bytes max size, 1 trailing byte set to 1.
     */
    private static final int PAYLOAD_LENGTH = 6;
    private final int mMaxSize;


    public AllEventsCommand(int maxSize) {
        super("XDREQ");
        mMaxSize = maxSize;
    }


    /**
     * Gets the obc command payload.
     *
     * @return the payload.
     */
    @Override
    protected byte[] getCommandPayload() {
        byte[] payload = new byte[PAYLOAD_LENGTH];

        int index = 0;
        // The ANY request type asks for all event kinds, unlike the diagnostic-only variant.
        payload[index++] = (byte) ObcConstants.ObcDataRequestType.ANY.value();
        BitConverter.getBytes4(mMaxSize).copyTo(payload, index);

        index += 4;
        payload[index] = 1;

        return payload;
    }


    /**
     * Returns AllEventsResponse which can be used to extract event objects.
     *
     * @param status the status returned from the command.
     * @param obcDeviceId the id of the OBC device the events come from.
     * @return AllEventsResponse.
     */
    @Override
    public IObcEventsResponse processResponse(int status, String obcDeviceId) {
        return new AllEventsResponse(status, obcDeviceId);
    }

    /**
     * Can a partial result be allowed when processing this command?
     * @return true if partial response is allowed.
     */
    @Override
    public boolean isPartialPrefixResultAllowed() {
        // Events may come back as a partial prefix of the full history.
        return true;
    }
}
