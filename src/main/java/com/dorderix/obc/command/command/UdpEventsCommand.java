package com.dorderix.obc.command.command;

import com.dorderix.obc.command.response.UdpEventsResponse;
import com.dorderix.obc.contract.ObcConstants;
import com.dorderix.obc.contract.command.command.IObcEventsCommand;
import com.dorderix.obc.contract.command.response.IObcEventsResponse;
import com.dorderix.utility.BitConverter;

/**
 * This purpose of this class is hide the command message assembly.
 */
public class UdpEventsCommand extends ObcCommand implements IObcEventsCommand {

    private static final int PAYLOAD_LENGTH = 6;

    private final int mDataRequestType;
    private final int mMaxSize;

    /**
     * Defines the prototype.
     *
     * @param unhandledOnly Specifies whether to get just the unhandled events only
     *                      or all events of a particular type.
     * @param maxSize Specifies the number of events to obtain.
     */
    public UdpEventsCommand(boolean unhandledOnly, int maxSize){
        super("XDREQ");

        mDataRequestType = unhandledOnly
                ? ObcConstants.ObcDataRequestType.UNHANDLED_UDP.value()
                : ObcConstants.ObcDataRequestType.ALL_UDP.value();
        mMaxSize = maxSize;
    }

    @Override
    protected byte[] getCommandPayload() {
        // Layout: byte 0 is the request type, bytes 1 to 4 hold the four-byte maximum count, and
        // byte 5 is set to 1.
        byte[] out = new byte[PAYLOAD_LENGTH];

        // Only the low eight bits of the request type are sent.
        out[0] = (byte) mDataRequestType;

        BitConverter.getBytes4(mMaxSize).copyTo(out, 1);

        out[5] = (byte) 1;

        return out;
    }

    @Override
    public IObcEventsResponse processResponse(int result, String obcDeviceId) {
        return new UdpEventsResponse(result, obcDeviceId);
    }

    @Override
    public boolean isPartialPrefixResultAllowed() {
        return true;
    }
}
