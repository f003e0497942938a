package com.dorderix.obc.command.command;

import com.dorderix.obc.command.response.AllDiagnosticMalfunctionEventsResponse;
import com.dorderix.obc.contract.ObcConstants;
import com.dorderix.obc.contract.command.command.IObcEventsCommand;
import com.dorderix.obc.contract.command.response.IObcEventsResponse;
import com.dorderix.utility.BitConverter;

/**
 * XDREQ: Fetch diagnostic malfunction event history.
 */
public class AllDiagnosticMalfunctionEventsCommand extends ObcCommand implements
        IObcEventsCommand {

    /**
     * Layout: 1 byte request type, 4 bytes max size, 1 trailing byte set to 1.
     */
    private static final int PAYLOAD_LENGTH = 6;
    private final int mMaxSize;


    public AllDiagnosticMalfunctionEventsCommand(int maxSize) {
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
        payload[index++] = (byte) ObcConstants.ObcDataRequestType.DIAGNOSTIC_MALFUNCTION.value();
        // The value is written as 4 bytes at offset 1, so the next field starts at offset 5.
        BitConverter.getBytes4(mMaxSize).copyTo(payload, index);

        index += 4;
        payload[index] = 1;

        return payload;
    }


    /**
     * Returns AllDiagnosticMalfunctionEventsResponse which can be used to extract event objects.
     *
     * @param status the status returned from the command.
     * @param obcDeviceId the id of the OBC device the events come from.
     * @return AllDiagnosticMalfunctionEventsResponse.
     */
    @Override
    public IObcEventsResponse processResponse(int status, String obcDeviceId) {
        return new AllDiagnosticMalfunctionEventsResponse(status, obcDeviceId);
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
