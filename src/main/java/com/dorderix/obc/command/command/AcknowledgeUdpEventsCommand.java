package com.dorderix.obc.command.command;

import com.dorderix.container.Logger;
import com.dorderix.obc.contract.entry.UnassignedEntryStatus;
import com.dorderix.utility.BitConverter;

import java.util.List;
import java.util.Locale;

/**
 * Acknowledges unassigned events to the OBC.
 */
public class AcknowledgeUdpEventsCommand extends SimpleCommand {

    /** The tag to use for logging purposes. */
    private final static String LOG_TAG = AcknowledgeUdpEventsCommand.class.getSimpleName();

    /** The number of acks to send to the obc. */
    private final int mNumberToSend;

    /** The list of statuses to be acknowledged to the OBC. */
    private final byte[] mAckList;

    /**
     * Command type 10. The list must not be null here, because size() is called before
     * getAckList's null check.
     */
    public AcknowledgeUdpEventsCommand(List<UnassignedEntryStatus> unassignedEntriesAck) {
        super(10);
        mNumberToSend = unassignedEntriesAck.size();
        mAckList = getAckList(unassignedEntriesAck);
    }

    @Override
    protected byte[] getValue1() {
        // The count sent is the list size, which always matches the number of 5-byte entries in
        // the text.
        return BitConverter.getBytes2(mNumberToSend).getBytes();
    }

    @Override
    protected byte[] getValue2() {
        // Value2 is always 2 for this command.
        return BitConverter.getBytes2(2).getBytes();
    }

    @Override
    protected byte[] getText() {
        return mAckList;
    }

    private byte[] getAckList(List<UnassignedEntryStatus> list) {
        if (list == null) {
            return new byte[0];
        }
        int statusCount = list.size();

        // each entry: 1 byte status + 4 bytes event number
        byte[] result = new byte[statusCount * 5];
        StringBuilder builder = new StringBuilder(String.format(Locale.US,
                "getAckList(): count=%1$d, buffer size=%2$d", mNumberToSend, result.length));

        int bufferIndex = 0;
        for (int index = 0; index < statusCount; index++) {
            UnassignedEntryStatus status = list.get(index);
            // Used only for the log line; any status other than 1 is logged as "R".
            String code = (status.getStatus() == 1) ? "A" : "R";
            builder.append(String.format(Locale.US, ", %1$s:%2$d", code, status.getEventNumber()));

            // add status as 1 byte to buffer
            result[bufferIndex] = status.getStatus();
            bufferIndex++;

            // add event number as 4 bytes to buffer
            BitConverter.getBytes(status.getEventNumber()).copyTo(result, bufferIndex);
            bufferIndex += 4;
        }

        Logger.get().d(LOG_TAG, builder.toString());
        return result;
    }
}
