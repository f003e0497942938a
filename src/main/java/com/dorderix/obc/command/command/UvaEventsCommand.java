package com.dorderix.obc.command.command;

import com.dorderix.obc.command.response.UvaEventsResponse;
import com.dorderix.obc.contract.ObcConstants;
import com.dorderix.obc.contract.command.command.IObcEventsCommand;
import com.dorderix.obc.contract.command.response.IObcEventsResponse;
import com.dorderix.utility.BitConverter;

/**
 * This purpose of this class is hide the command message assembly.
 * */
public class UvaEventsCommand extends ObcCommand implements IObcEventsCommand {

    private static final int PAYLOAD_LENGTH = 6;

    private final int mDataRequestType;
    private final int mMaxSize;

    /**
     * Defines the prototype.
     *
     * @param unhandledOnly Specifies whether to get just the unhandled events only
     *                      or the historic events.
     * @param maxSize Specifies the number of events to obtain.
     */
    public UvaEventsCommand(boolean unhandledOnly, int maxSize){
        super("XDREQ");

        // Both request kinds use the XDREQ command and differ only in the request type byte.
        mDataRequestType = unhandledOnly
                ? ObcConstants.ObcDataRequestType.UNHANDLED_UVA.value()
                : ObcConstants.ObcDataRequestType.HISTORIC_UVA.value();
        mMaxSize = maxSize;
    }

    @Override
    protected byte[] getCommandPayload() {
        byte[] out = new byte[PAYLOAD_LENGTH];

        // Same 6-byte layout as UdpEventsCommand: request type, four-byte maximum count, then a
        // final byte of 1.
        out[0] = (byte) mDataRequestType;

        BitConverter.getBytes4(mMaxSize).copyTo(out, 1);

        out[5] = (byte) 1;

        return out;
    }

    @Override
    public IObcEventsResponse processResponse(int result, String obcDeviceId) {
        return new UvaEventsResponse(result, obcDeviceId);
    }

    @Override
    public boolean isPartialPrefixResultAllowed() {
        return false;
    }
}
